package eu.galriro.check.sqlscript.sqlstatement;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A query within a SQL statement: the whole statement (nesting depth 0) or one of its sub-queries.
 * A sub-query starts with a SELECT (or WITH) that is either enclosed in parentheses (the query then
 * spans the tokens within them) or not (the query then spans up to the end of its enclosing query).
 * A SELECT following a set operator (e.g. UNION ALL) continues its query instead of starting a
 * sub-query.
 */
public class SqlQuery {

	/** Words before a SELECT that make it part of the preceding query (upper case). */
	private static final Set<String> SET_OPERATOR_WORDS = Set.of("UNION", "INTERSECT", "EXCEPT", "MINUS", "ALL",
			"DISTINCT");

	/** Words starting a query (upper case). */
	private static final Set<String> QUERY_START_WORDS = Set.of("SELECT", "WITH");

	/** The tokens of the query, including those of its sub-queries. */
	private final UnmodifiableList<IToken> tokens;

	/** The nesting depth of the query (0 for the statement itself). */
	private final int nestingDepth;

	/** The direct sub-queries. */
	private final List<SqlQuery> subqueries = new ArrayList<>();

	/** The SELECT tokens starting direct sub-queries that are not enclosed in parentheses. */
	private final List<IToken> selectTokensWithoutParentheses = new ArrayList<>();

	/** Constructor. Finds the sub-queries within the given (non-empty) tokens. */
	/* package */ SqlQuery(List<IToken> tokens, int nestingDepth) {
		this.tokens = CollectionUtils.asUnmodifiable(tokens);
		this.nestingDepth = nestingDepth;
		findSubqueries();
	}

	/** Fills the direct sub-queries. */
	private void findSubqueries() {
		boolean withQuery = word(0).equals("WITH");
		boolean mainSelectSeen = false;
		int i = 0;
		while (i < tokens.size()) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				int close = findClosingParenthesis(i);
				if (QUERY_START_WORDS.contains(word(i + 1)) && i + 1 < close) {
					subqueries.add(new SqlQuery(tokens.subList(i + 1, close), nestingDepth + 1));
				}
				i = close + 1;
				continue;
			}
			if (i > 0 && word(i).equals("SELECT") && !SET_OPERATOR_WORDS.contains(word(i - 1))) {
				if (withQuery && !mainSelectSeen) {
					mainSelectSeen = true;
				} else {
					selectTokensWithoutParentheses.add(tokens.get(i));
					int end = tokens.size();
					if (tokens.get(end - 1).getType() == ETokenType.SEMICOLON) {
						end--;
					}
					subqueries.add(new SqlQuery(tokens.subList(i, end), nestingDepth + 1));
					return;
				}
			}
			i++;
		}
	}

	/** Returns the index of the parenthesis closing the one at the index, or the last index. */
	private int findClosingParenthesis(int open) {
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
				if (depth == 0) {
					return i;
				}
			}
		}
		return tokens.size() - 1;
	}

	/** Returns the upper-case text of the token at the index, or "" beyond the end. */
	private String word(int index) {
		if (index >= tokens.size()) {
			return "";
		}
		return tokens.get(index).getText().toUpperCase(Locale.ROOT);
	}

	/** Returns the first token of the query. */
	public IToken getBeginToken() {
		return tokens.get(0);
	}

	/** Returns the last token of the query. */
	public IToken getEndToken() {
		return tokens.get(tokens.size() - 1);
	}

	/** Returns the direct sub-queries in the order of their appearance. */
	public List<SqlQuery> getSubqueries() {
		return CollectionUtils.asUnmodifiable(subqueries);
	}

	/** Returns whether the query has a sub-query. */
	public boolean hasSubquery() {
		return !subqueries.isEmpty();
	}

	/** Returns whether a token of the query (including its sub-queries) has one of the given types. */
	public boolean containsAnyToken(Collection<ETokenType> types) {
		return tokens.stream().anyMatch(token -> types.contains(token.getType()));
	}

	/**
	 * Returns the greatest nesting depth within the query: its own depth if it has no sub-queries,
	 * else the greatest depth of its sub-queries.
	 */
	public int getMaximumNestingDepth() {
		int maximum = nestingDepth;
		for (SqlQuery subquery : subqueries) {
			maximum = Math.max(maximum, subquery.getMaximumNestingDepth());
		}
		return maximum;
	}

	/**
	 * Adds the outermost (sub-)queries of this query nested deeper than the given depth to the
	 * result.
	 */
	/* package */ void collectSubqueriesDeeperThan(int depth, List<SqlQuery> result) {
		if (nestingDepth > depth) {
			result.add(this);
			return;
		}
		for (SqlQuery subquery : subqueries) {
			subquery.collectSubqueriesDeeperThan(depth, result);
		}
	}

	/**
	 * Adds the SELECT tokens of all sub-queries within this query that are not enclosed in
	 * parentheses to the result.
	 */
	/* package */ void collectSelectTokensWithoutParentheses(List<IToken> result) {
		result.addAll(selectTokensWithoutParentheses);
		for (SqlQuery subquery : subqueries) {
			subquery.collectSelectTokensWithoutParentheses(result);
		}
	}
}
