/*
 * Supplies `CriticalStatementsCheckBase` with a configurable keyword list and a finding prefix,
 * and the base turns these into findings on matching AST statements.
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Reports uses of certain critical statements.
 */
@Check(id = "cqse-critical-statements", languages = ELanguage.ABAP, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CriticalStatementsCheck extends CriticalStatementsCheckBase {

	/** {@link Check} name */
	private static final String CHECK_NAME = "Critical Statement";

	// Each entry is split on whitespace. Its first word selects the statement subtype, and for
	// multi-word entries the whole word sequence, with hyphens read as underscores, must begin the
	// statement.
	@CheckOption(name = CHECK_NAME + " - List of Statements", description = "Comma separated list of keywords which introduce critical statements.")
	private Set<String> criticalStatements = CollectionUtils.asHashSet("EDITOR-CALL", "GENERATE SUBROUTINE POOL",
			"INSERT REPORT", "GENERATE REPORT", "GENERATE DYNPRO", "DELETE REPORT", "IMPORT NAMETAB", "EXPORT NAMETAB",
			"EXPORT DYNPRO", "DELETE DYNPRO", "IMPORT DYNPRO", "INSERT TEXTPOOL", "DELETE TEXTPOOL", "SYSTEM-CALL",
			"BY KERNEL MODULE", "SYNTAX-CHECK FOR DYNPRO");

	@Override
	protected Set<String> getStatements() {
		return criticalStatements;
	}

	@Override
	protected String getFindingsMessage() {
		// Prepended to the matched statement name, which the base wraps as source code, as in
		// Critical statement: `GENERATE REPORT`.
		return "Critical statement: ";
	}
}
