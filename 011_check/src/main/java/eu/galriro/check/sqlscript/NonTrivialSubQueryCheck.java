package eu.galriro.check.sqlscript;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.sqlscript.sqlstatement.SqlQuery;
import eu.galriro.check.sqlscript.sqlstatement.SqlStatement;

import java.util.EnumSet;

/**
 * <p>
 * Defines a check for finding non-trivial sub-queries. Takes into account the <code>SqlQuery</code> structures and
 * tokens contained in them.
 * </p>
 *
 */
@Check(id = "cqse-non-trivial-sub-query",
		languages = ELanguage.SQLSCRIPT,
		parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NonTrivialSubQueryCheck extends SqlStatementCheckBase {

	/**
	 * A subquery counts as non-trivial if it contains any of these tokens or has its own nested
	 * subquery.
	 */
	private static final EnumSet<ETokenType> NON_TRIVIAL_TOKENS = EnumSet.of(ETokenType.WHERE,
			ETokenType.JOIN, ETokenType.GROUP,
			ETokenType.HAVING, ETokenType.UNION);

	@Override
	protected void checkSqlStatement(SqlStatement statement) throws CheckException {
		// Only direct subqueries of the chosen query are reported; deeper levels are caught
		// through the hasSubquery test of their parent.
		for (SqlQuery subquery : getQueryToCheck(statement).getSubqueries()) {
			if (!subquery.hasSubquery() && !subquery.containsAnyToken(NON_TRIVIAL_TOKENS)) {
				continue;
			}

			createFinding("Non-trivial subquery", subquery);
		}
	}

	/**
	 * For a subquery-tolerant statement with exactly one top-level subquery, that subquery is
	 * treated as the main query, so its own body is not reported.
	 */
	private static SqlQuery getQueryToCheck(SqlStatement statement) {
		if (statement.isSubqueryTolerant() &&
				statement.getQuery().getSubqueries().size() == 1) {
			// if only one subquery exists, drill down one level
			return statement.getQuery().getSubqueries().get(0);
		} else {
			// otherwise just treat the complete query
			return statement.getQuery();
		}
	}

}
