/*
 * Checks the name of the file under analysis against the same configurable naming rules used for
 * model elements. This applies to Simulink, MATLAB, line, text and XML files. execute takes the
 * last segment of the uniform path, strips its extension and builds the set of enabled rule types
 * from the seven boolean options. It then asks SimulinkNameChecker.checkName which of them the
 * name fails, taking the comma-separated whitelist into account. Each failed rule type becomes one
 * finding attached to the file as a whole, with a message chosen per type and one of three
 * recommended actions.
 */
package eu.galriro.check.simulink.naming_conventions;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.simulink.ESimulinkNameCheckType;
import eu.galriro.check.simulink.SimulinkNameChecker;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Every file shall have a name that does not reserved MATLAB keywords, MATLAB function names and contains only
 * Single-byte alphanumeric characters (a-z, A-Z, 0-9) and Single-byte underscores (_).
 */
@Check(id = "cqse.jmaab.ar_0001", languages = { ELanguage.SIMULINK, ELanguage.MATLAB, ELanguage.LINE,
		ELanguage.TEXT, ELanguage.XML })
public class SimulinkInvalidCharactersInFileNamesCheck extends CheckImplementationBase {

	/** Finding properties for various finding types */
	private static final FindingPropertyList INVALID_CHARACTERS_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action",
			"Change file name to only use Single-byte alphanumeric characters (a-z, A-Z, 0-9) and Single-byte underscores (_)");
	// The keyword and function-name rules get their own recommended actions; the five character
	// and underscore rules all share INVALID_CHARACTERS_RECOMMENDED_ACTION.
	private static final FindingPropertyList RESERVED_KEYWORD_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Change file name to not be equivalent to a reserved MATLAB keyword");
	private static final FindingPropertyList FUNCTION_NAME_RECOMMENDED_ACTION = FindingPropertyList.singleton(
			"Recommended Action", "Change file name to not be equivalent to a MATLAB function name");

	// Declaration order of these flags does not matter; execute passes them by position, and there
	// the consecutive-underscores flag comes third, before the two underscore-position flags.
	@CheckOption(name = "Disallow non-alphanumeric characters in file names", description = "If set, file names that do not consist of single-byte alphanumeric characters (a-z, A-Z, 0-9) are disallowed.")
	private boolean disallowNonAlphanumericCharacters = true;

	@CheckOption(name = "Disallow leading numbers in file names", description = "If set, file names starting with digits are disallowed.")
	private boolean disallowStartWithNumbers = true;

	@CheckOption(name = "Disallow leading underscores in file names", description = "If set, file names starting with underscores are disallowed.")
	private boolean disallowStartWithUnderscore = true;

	@CheckOption(name = "Disallow trailing underscores in file names", description = "If set, file names ending with underscores are disallowed.")
	private boolean disallowEndWithUnderscore = true;

	@CheckOption(name = "Disallow consecutive underscores in file names", description = "If set, file names with consecutive underscores (e.g. '__') are disallowed.")
	private boolean disallowConsecutiveUnderscores = true;

	@CheckOption(name = "Disallow file names as reserved MATLAB keywords", description = "If set, file names matching reserved MATLAB keywords are disallowed.")
	private boolean disallowReservedMatlabKeyword = true;

	@CheckOption(name = "Disallow file names as MATLAB function names", description = "If set, file names matching MATLAB function names are disallowed.")
	private boolean disallowMatlabFunctionName = true;

	/**
	 * Name configurations
	 */
	@CheckOption(name = "Whitelisted file names", description = "List of all file names that are explicitly allowed, separated by a comma. These names are ignored by this check.")
	private String whitelistedNames = "";

	// Reads only the file path, not a model, so the same code serves every language listed in the
	// Check annotation.
	@Override
	public void execute() {
		// For a path ending in "my__model.slx" the element name is "my__model.slx" and the name
		// tested is "my__model", so the dot before the extension never reaches the rules.
		String fileName = FileSystemUtils
				.getFilenameWithoutExtension(UniformPathUtils.getElementName(context.getUniformPath()));

		// Determine which checks are configured
		Set<ESimulinkNameCheckType> typesToCheck = SimulinkNameChecker.createTypesToCheckSetFromConfigurations(
				disallowNonAlphanumericCharacters, disallowStartWithNumbers, disallowConsecutiveUnderscores,
				disallowStartWithUnderscore, disallowEndWithUnderscore, disallowReservedMatlabKeyword,
				disallowMatlabFunctionName);

		// Check the name of whether or not there are any errors
		List<ESimulinkNameCheckType> failedChecks = SimulinkNameChecker.checkName(fileName, typesToCheck,
				whitelistedNames);

		// One finding per failed rule type; a file name can therefore be reported several times,
		// once per rule it fails.
		for (ESimulinkNameCheckType failedCheck : failedChecks) {
			createFindingFromNameCheckType(failedCheck);
		}
	}

	/**
	 * Translate a failed name check into a finding
	 */
	private void createFindingFromNameCheckType(ESimulinkNameCheckType checkType) {
		// No default branch: a rule type without a case here creates no finding.
		switch (checkType) {
		case ALPHANUMERIC_CHARACTER_USAGE:
			// forElement places every finding on the file itself rather than on a line or block.
			buildFinding("File name contains invalid characters", buildLocation().forElement())
					.addFindingProperties(INVALID_CHARACTERS_RECOMMENDED_ACTION).createAndStore();
			break;
		// The leading-digit, leading-underscore, trailing-underscore and consecutive-underscore
		// cases reuse the character-set recommended action, so their advice text speaks only of
		// allowed characters.
		case NAME_STARTS_WITH_NUMBER:
			buildFinding("File name starts with a digit", buildLocation().forElement())
					.addFindingProperties(INVALID_CHARACTERS_RECOMMENDED_ACTION).createAndStore();
			break;
		case CONSECUTIVE_UNDERSCORES_USAGE:
			buildFinding("File name contains consecutive underscores", buildLocation().forElement())
					.addFindingProperties(INVALID_CHARACTERS_RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_STARTS_WITH_UNDERSCORE:
			buildFinding("File name starts with an underscore", buildLocation().forElement())
					.addFindingProperties(INVALID_CHARACTERS_RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_ENDS_WITH_UNDERSCORE:
			buildFinding("File name ends with an underscore", buildLocation().forElement())
					.addFindingProperties(INVALID_CHARACTERS_RECOMMENDED_ACTION).createAndStore();
			break;
		// Keyword and function-name failures use their own actions, defined next to
		// INVALID_CHARACTERS_RECOMMENDED_ACTION.
		case NAME_IS_RESERVED_MATLAB_KEYWORD:
			buildFinding("File name is a reserved MATLAB keyword", buildLocation().forElement())
					.addFindingProperties(RESERVED_KEYWORD_RECOMMENDED_ACTION).createAndStore();
			break;
		case NAME_IS_MATLAB_FUNCTION_NAME:
			buildFinding("File name is a MATLAB function name", buildLocation().forElement())
					.addFindingProperties(FUNCTION_NAME_RECOMMENDED_ACTION).createAndStore();
			break;
		}
	}
}
