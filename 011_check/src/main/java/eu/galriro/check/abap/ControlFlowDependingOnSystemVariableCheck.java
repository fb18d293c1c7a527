/*
 * Reports ABAP code whose control flow depends on system-specific values: fields of the SY
 * structure, static methods of `CL_ABAP_CONTEXT_INFO`, and a method reached through `SY` in the
 * XCO form. The two option sets reach the superclass through the overridden getters. Each of the
 * three perform hooks gets a token list and an index. It reports only when `isInControlStatement`
 * accepts that position. Its message is built from uppercased token texts found at fixed offsets
 * from the index.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Check for 'Control flow depending on system variables'.
 */
@Check(id = "cqse-control-flow-depending-on-system-variable", languages = ELanguage.ABAP, parameters = {})
public class ControlFlowDependingOnSystemVariableCheck extends SystemVariablesCheckBase {

	/** Name of the check. */
	/* package */static final String CHECK_NAME = "Control flow depending on system variables";

	/** SY Fields to be checked */
	@CheckOption(name = CHECK_NAME + " - relevant system variables", description = "Fields of SY structure to be considered. If empty, all fields are considered.")
	private Set<String> systemFieldsToCheck = CollectionUtils.asHashSet("UNAME", "MANDT", "SYSID", "HOST", "OPSYS",
			"DBSYS");

	/** CL_ABAP_CONTEXT_INFO methods to be checked */
	@CheckOption(name = CHECK_NAME + " - relevant context info methods", description = "Static methods of the `CL_ABAP_CONTEXT_INFO` class to be considered. If empty, all methods are considered.")
	private Set<String> abapContextInfoMethodsToCheck = CollectionUtils.asHashSet("GET_USER_TECHNICAL_NAME",
			"GET_USER_FORMATTED_NAME", "GET_USER_DESCRIPTION", "GET_USER_BUSINESS_PARTNER_ID", "GET_USER_ALIAS");

	// Exposes the configured SY field names; the default set covers user, client, system, host,
	// operating system and database fields.
	@Override
	protected Set<String> getSystemFieldsToCheck() {
		return systemFieldsToCheck;
	}

	// Exposes the configured context-info method names; the defaults are all user-related getters.
	@Override
	protected Set<String> getAbapContextInfoMethodsToCheck() {
		return abapContextInfoMethodsToCheck;
	}

	@Override
	protected void performSystemVariableCheck(List<IToken> tokens, int index) throws CheckException {
		// Uses of the system variable outside a control statement are ignored, so plain
		// assignments produce no finding.
		if (isInControlStatement(tokens, index)) {
			IToken token = tokens.get(index);
			// Uppercasing the text makes the reported name independent of how the source spells
			// it, so `uname` is reported as `UNAME`.
			buildFinding("Control flow depends on system variable `" + token.getText().toUpperCase() + "`",
					buildLocation().forToken(token)).createAndStore();
		}
	}

	@Override
	protected void performAbapContextInfoMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (isInControlStatement(tokens, index)) {
			IToken classToken = tokens.get(index);
			// The method name is read two tokens after the class token, with the `=>` operator
			// between them; the finding is anchored at the class token.
			IToken methodToken = tokens.get(index + 2);
			buildFinding(
					"Control flow depends on method call "
							+ MarkupUtils.formatAsSourceCode(
									classToken.getText().toUpperCase() + "=>" + methodToken.getText().toUpperCase()),
					buildLocation().forToken(classToken)).createAndStore();
		}
	}

	@Override
	protected void performAbapXcoLibraryMethodCheck(List<IToken> tokens, int index) throws CheckException {
		if (isInControlStatement(tokens, index)) {
			IToken classToken = tokens.get(index);
			// The method name sits four tokens after the class token; the message always renders
			// it as `CLASS=>SY->METHOD`.
			IToken methodToken = tokens.get(index + 4);
			buildFinding(
					"Control flow depends on method call "
							+ MarkupUtils.formatAsSourceCode(classToken.getText().toUpperCase() + "=>SY->"
									+ methodToken.getText().toUpperCase()),
					buildLocation().forToken(classToken)).createAndStore();
		}
	}

}
