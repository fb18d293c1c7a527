package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Defines a check for finding subqueries that have no surrounding parentheses. Use the excludeStatements option for
 * statements whose sub-queries do not need to be surrounded by parentheses. By default, the excludeStatements property
 * is filled with the subquery-tolerant statements.
 * </p>
 *
 */
@Check(id = "cqse-subquery-without-parentheses",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class SubqueryWithoutParenthesesCheck extends SqlStatementCheckBase {

	/**
	 * By default this holds the subquery-tolerant statements; the list is copied, so editing the
	 * option does not change the shared constant.
	 */
	@CheckOption(name = "Do not check for parantheses",
			description = "SQL statements which do not require parentheses for sub-queries.")
	private List<String> excludeStatements = new ArrayList<>(SqlStatement.SUBQUERY_TOLERANT_STATEMENTS);

	/**
	 * One finding is stored per SELECT token that starts a subquery without enclosing parentheses.
	 */
	@Override
	protected void checkSqlStatement(SqlStatement statement) {
		for (IToken token : statement.findSubquerySelectTokensWithoutParentheses()) {
			buildFinding("Missing parentheses around sub-query in SQL statement", buildLocation().forToken(token))
					.createAndStore();
		}
	}

	/**
	 * Feeds the option into the base class, which lower-cases the names during initialize.
	 */
	@Override
	protected List<String> excludeStatements() {
		return excludeStatements;
	}

}
