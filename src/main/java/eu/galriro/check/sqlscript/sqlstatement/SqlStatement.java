package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * A SQL statement (a shallow entity of sub type "SQL") with the graph of its queries: the statement
 * itself is the main query, nested queries are its sub-queries.
 */
public class SqlStatement {

	/**
	 * Names of the statements (as named by the shallow parser) whose sub-queries need no
	 * parentheses, e.g. "INSERT INTO t SELECT ..." or a query assigned to a table variable. Their
	 * single top-level sub-query is the actual query of the statement.
	 */
	public static final List<String> SUBQUERY_TOLERANT_STATEMENTS = List.of("insert", "upsert", "replace",
			"create view", "assignment", "return");

	/** The entity of the statement. */
	private final ShallowEntity entity;

	/** The main query, spanning the whole statement. */
	private final SqlQuery query;

	/** Constructor. The entity must not be empty. */
	public SqlStatement(ShallowEntity entity) {
		this.entity = entity;
		this.query = new SqlQuery(entity.includedTokens(), 0);
	}

	/** Returns the main query (nesting depth 0), spanning the whole statement. */
	public SqlQuery getQuery() {
		return query;
	}

	/** Returns whether the statement is one of the {@link #SUBQUERY_TOLERANT_STATEMENTS}. */
	public boolean isSubqueryTolerant() {
		return SUBQUERY_TOLERANT_STATEMENTS.contains(entity.getName());
	}

	/**
	 * Returns the outermost sub-queries nested deeper than the given depth (the main query has depth
	 * 0, its direct sub-queries depth 1, and so on). Sub-queries of a returned query are not
	 * returned themselves.
	 */
	public List<SqlQuery> findSubqueriesDeeperThan(int depth) {
		List<SqlQuery> result = new ArrayList<>();
		query.collectSubqueriesDeeperThan(depth, result);
		return result;
	}

	/** Returns the SELECT tokens of all sub-queries that are not enclosed in parentheses. */
	public List<IToken> findSubquerySelectTokensWithoutParentheses() {
		List<IToken> result = new ArrayList<>();
		query.collectSelectTokensWithoutParentheses(result);
		return result;
	}
}
