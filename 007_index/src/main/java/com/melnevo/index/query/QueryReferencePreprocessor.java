package com.melnevo.index.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Preprocesses tokenized query. Replaces any query references of the form "query(<query>)" with the query's content.
 */
public class QueryReferencePreprocessor implements IQueryPreprocessor {

	private static final String QUERY_REFERENCE_KEYWORD = "query";
	private final StoredQueryIndex queryIndex;

	/**
	 * Creates a query preprocessor with the given stored query index.
	 */
	public QueryReferencePreprocessor(StoredQueryIndex queryIndex) {
		this.queryIndex = queryIndex;
	}

	/** Replaces every query(...) part in the given query with the query's content. */
	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException {
		return preprocessQuery(tokens, new HashSet<>());
	}

	/** Performs the recursive query preprocessing. */
	private List<QueryToken> preprocessQuery(List<QueryToken> tokens,
											 Set<String> encounteredValues) throws QueryParsingException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			// A reference following an "in"-type operator must keep its "query" keyword so it
			// stays a subquery rather than a plain parenthesised group.
			boolean isInSubQuery = i > 0 && EQueryTokenType.isInOperator(tokens.get(i - 1).getType());
			QueryToken token = tokens.get(i);

			// Requires three further tokens so the "query ( name )" check can read them without
			// running past the end.
			if (i < tokens.size() - 3 && token.getType() == EQueryTokenType.QUERY) {
				QueryToken nextToken = tokens.get(i + 1);
				QueryToken nextNextToken = tokens.get(i + 2);
				QueryToken nextNextNextToken = tokens.get(i + 3);

				// Check for "query ( $LITERAL )"
				if (nextToken.getType() == EQueryTokenType.PAREN_OPEN && nextNextToken.getType() == EQueryTokenType.LITERAL && nextNextNextToken.getType() == EQueryTokenType.PAREN_CLOSE) {
					String queryName = nextNextToken.getText();
					try {
						// Each branch gets its own copy of the seen names, so the same query used
						// twice side by side is allowed and only a reference to an ancestor counts
						// as a loop.
						result.addAll(expandNamedQuery(queryName, nextNextToken, new HashSet<>(encounteredValues), isInSubQuery));
						// Skips "(", name and ")"; the loop increment skips the keyword.
						i += 3;
						continue;
					} catch (StorageException e) {
						// A missing stored query surfaces here as a parsing error over the whole
						// token list.
						throw new QueryParsingException(e.getMessage(), tokens);
					}
				}
			}

			result.add(token);
		}

		return result;
	}

	/** Replaces the given query reference with the given query, if it exists in the database. */
	private List<QueryToken> expandNamedQuery(String queryName, QueryToken replacedToken, Set<String> encounteredValues, boolean forIsInSubQuery) throws StorageException, QueryParsingException {
		// Detects cycles such as A referencing B referencing A, which would otherwise recurse
		// without end.
		if (encounteredValues.contains(queryName)) {
			throw new QueryParsingException( "Invalid query. The query has a recursive loop. Query \"" + queryName + "\" is encountered twice.");
		}

		encounteredValues.add(queryName);
		List<QueryToken> result = new ArrayList<>();
		if (forIsInSubQuery) {
			result.add(new QueryToken(EQueryTokenType.QUERY, QUERY_REFERENCE_KEYWORD, replacedToken.getPosition()));
		}
		result.add(new QueryToken(EQueryTokenType.PAREN_OPEN, "(", replacedToken.getPosition()));
		// The stored query text is tokenized and expanded recursively, carrying the names seen so
		// far along this path.
		result.addAll(preprocessQuery(getQueryExpansion(queryName), encounteredValues));
		result.add(new QueryToken(EQueryTokenType.PAREN_CLOSE, ")", replacedToken.getPosition()));
		return result;
	}

	/**
	 * Queries the database for the given query expansion.
	 *
	 * @throws StorageException if the query expansion cannot be loaded.
	 */
	private @NonNull List<QueryToken> getQueryExpansion(String queryName) throws StorageException {
		StoredQueryDescriptor query = queryIndex.getQuery(queryName)
				.orElseThrow(() -> new StorageException("Query \"" + queryName + "\" does not exist."));
		return QueryLexer.tokenize(query.getQuery());
	}

}
