package eu.galriro.check.formatting;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * Reports statements that start on the line where the preceding statement at the same nesting
 * level ends, i.e. several statements written on one line. Parts of one statement (such as the
 * "else" of an "if") are not counted as separate statements.
 */
@Check(id = "cqse-multiple-statements-per-line", groupName = "Formatting", languages = { ELanguage.JAVA,
		ELanguage.ADA, ELanguage.CS, ELanguage.C, ELanguage.CPP, ELanguage.PLSQL, ELanguage.JAVASCRIPT,
		ELanguage.PYTHON, ELanguage.DELPHI, ELanguage.MATLAB, ELanguage.FORTRAN, ELanguage.IEC61131,
		ELanguage.XTEND, ELanguage.OCAML, ELanguage.TSQL, ELanguage.GROOVY, ELanguage.PHP, ELanguage.SQLSCRIPT,
		ELanguage.OPEN_CL, ELanguage.RUST, ELanguage.VB, ELanguage.SWIFT, ELanguage.GOSU, ELanguage.OSCRIPT,
		ELanguage.COBOL, ELanguage.KOTLIN, ELanguage.LINE,
		ELanguage.OBJECTIVE_C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class MultipleStatementsPerLineCheck extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		for (ShallowEntity statement : ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT)) {
			if (statement.isContinued()) {
				// The next sibling continues this statement (as "else" continues "if").
				continue;
			}
			ShallowEntity next = ShallowEntityTraversalUtils.getSubsequentSiblingEntity(statement);
			if (next != null && next.getType() == EShallowEntityType.STATEMENT
					&& next.getStartLine() == statement.getEndLine() && !ignoreConsecutiveStatements(statement, next)) {
				buildFinding("Multiple statements in one line", buildLocation().forEntityFirstLine(next))
						.createAndStore();
			}
		}
	}

	/**
	 * Returns whether the second statement, following the first one on its line, is not reported.
	 * By default every such statement is reported.
	 */
	protected boolean ignoreConsecutiveStatements(ShallowEntity statement1, ShallowEntity statement2) {
		return false;
	}
}
