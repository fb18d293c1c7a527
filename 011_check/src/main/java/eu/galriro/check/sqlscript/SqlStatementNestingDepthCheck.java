package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

/**
 * Defines a check for finding too deeply nested sub queries and other inner structures of a SQL Statement
 */
@Check(id = "cqse-sql-statement-nesting-depth",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SqlStatementNestingDepthCheck extends SqlStatementCheckBase {

	/**
	 * Subqueries nested deeper than this value are reported; the default is 2.
	 */
	@CheckOption(name = "Maximum nesting depth",
			description = "Sub-queries nested deeper than the defined threshold will be found.")
	private int nestingDepthThreshold = 2;

	/**
	 * The threshold is raised by one for subquery-tolerant statements, and the reported depth is
	 * lowered by the same amount so the message stays in user terms.
	 */
	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {
		// subquery-tolerant statements are allowed one additional nesting level
		int insertOffset = statement.isSubqueryTolerant() ? 1 : 0;
		// Example: with the default threshold 2 and a tolerant statement, the search depth is 3; a
		// query of depth 4 is reported as depth 3.
		for (SqlQuery query : statement.findSubqueriesDeeperThan(nestingDepthThreshold + insertOffset)) {
			createFinding("SQL statement nesting depth up to " + (query.getMaximumNestingDepth() - insertOffset)
					+ " violates threshold of " + nestingDepthThreshold, query);
		}
	}

}
