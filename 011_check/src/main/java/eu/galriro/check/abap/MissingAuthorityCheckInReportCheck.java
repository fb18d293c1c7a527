/*
 * Reports executable ABAP programs whose event blocks do not start with an authority check.
 * execute selects each TYPE entity of subtype report or program. processEntity skips files whose
 * metadata marks them as non-executable, and optionally skips programs with an authorization
 * group. It then accepts a program whose first INITIALIZATION block starts with a check. Otherwise
 * it inspects the first START-OF-SELECTION block. If that block lacks a check, the finding goes on
 * that block; if there is no such block, the finding goes on the program start. Block detection
 * uses the shared start test of the base class.
 */
package eu.galriro.check.abap;

import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapProgramType;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Checks that report programs do perform an authority-check at the start. Optionally, the check only considers
 * reports that have no authorization group set.
 */
@Check(id = "cqse-missing-authority-check-in-report", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class MissingAuthorityCheckInReportCheck extends MissingAuthorityCheckInObjectBase {

	private static final String CHECK_NAME = "Missing AUTHORITY-CHECK in reports/programs";

	private static final String FINDINGS_MESSAGE = "Missing authority check at start of program";

	@CheckOption(name = CHECK_NAME + " - Alternative authority check statements", description = "Comma separated list (regular expressions) for alternative authority check statements, e.g. call to custom methods "
			+ "which encapsulate AUTHORITY-CHECK.")
	private Set<String> alternativeAuthorityChecks = Collections.emptySet();

	// When false (the default), findings are created regardless of the authorization group.
	@CheckOption(name = CHECK_NAME + " - only if no auth group", description = "If enabled, only creates findings for "
			+ "reports that have no authorization group set.")
	private boolean onlyReportIfNoAuthGroupSet = false;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> types = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.TYPE);

		for (ShallowEntity type : types) {
			// Only report and program entities are processed; other TYPE subtypes such as classes
			// are ignored.
			if (!type.getSubtype().equals("report") && !type.getSubtype().equals("program")) {
				continue;
			}
			processEntity(type);
		}

	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		if (!isExecutableProgram()) {
			return;
		}
		if (onlyReportIfNoAuthGroupSet && isAuthGroupSet()) {
			return;
		}
		// Both helpers search the whole syntax tree of the file, not just this entity.
		if (checkInitializationBlocks()) {
			return;
		}
		// Reached when INITIALIZATION is absent or does not start with a check; a checked
		// START-OF-SELECTION then also satisfies the program.
		if (checkStartOfSelectionBlocks()) {
			return;
		}
		buildFinding(FINDINGS_MESSAGE, buildLocation().forLine(entity.getStartLine())).createAndStore();
	}

	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Overrides the code view so execute and both block helpers read the same filtered,
		// preprocessed tree.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	private boolean isExecutableProgram() {
		// Without ABAP metadata the file is assumed executable, so it is still checked.
		return context.getMetadataOfType(AbapFileMetadata.class).map(AbapFileMetadata::getProgramType)
				.map(type -> type == EAbapProgramType.EXECUTABLE_PROGRAM).orElse(true);
	}

	private boolean isAuthGroupSet() {
		// An empty group counts as not set, and missing metadata also means not set, so findings
		// are kept.
		return context.getMetadataOfType(AbapFileMetadata.class).map(AbapFileMetadata::getAuthorizationGroup)
				.map(group -> !StringUtils.isEmpty(group)).orElse(false);
	}

	private boolean checkInitializationBlocks() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			// Only the first INITIALIZATION block found decides the result; any later ones are not
			// examined.
			if (method.getSubtype().equals("initialization")) {
				return isStartingWithAuthorityCheck(method);
			}
		}
		return false;
	}

	private boolean checkStartOfSelectionBlocks() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()),
				EShallowEntityType.METHOD);

		for (ShallowEntity method : methods) {
			if (method.getSubtype().equals("start-of-selection")) {
				// A START-OF-SELECTION block that lacks a check gets the finding at its own start
				// line.
				if (!isStartingWithAuthorityCheck(method)) {
					buildFinding(FINDINGS_MESSAGE, buildLocation().forLine(method.getStartLine())).createAndStore();
				}
				// Returns true even after recording a finding, so processEntity does not add a
				// second finding at program level.
				return true;
			}
		}
		return false;
	}

	@Override
	protected Set<String> getAlternativeAuthorityChecksOption() {
		return alternativeAuthorityChecks;

	}

}
