package com.melnevo.index.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for {@link IQueryPreprocessor}s that operate on a matching pattern of two consecutive tokens, where the
 * first is the keyword of the preprocessor and the second is an identifying parameter. They replace this pattern
 * complete with by zero or more resolved tokens.
 */
public abstract class ReplacePreprocessorBase implements IQueryPreprocessor {

	/** Returns the keyword that this preprocessor operates on. */
	protected abstract String getKeyword();

	/**
	 * Inserts the replacement for the expression composed of keyword (keyword specified via {@link #getKeyword()}) at
	 * location i and the following token. Inserts the replacement into result and returns the number of tokens that
	 * should be skipped because they were consumed.
	 * <p>
	 * The replacement may be empty (i.e. no tokens inserted into result) if an expression does not exist.
	 * <p>
	 * For example, when preprocessing "user() = joe and user() = bob" for a {@link CurrentUserPreprocessor}, this
	 * method would be called twice with i = 0 and i = 8 and would insert any number of tokens into result to accomplish
	 * this.
	 * <p>
	 *
	 * @param encounteredValues All previously encountered preprocessor outputs. This is used in nested queries to avoid
	 * infinite recursion (see {@link #preprocessQuery(List, Set)}).
	 */
	protected abstract int insertReplacement(int i, List<QueryToken> tokens,
											 List<QueryToken> result,
											 Set<String> encounteredValues)
			throws StorageException, QueryParsingException;

	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException, StorageException {
		return preprocessQuery(tokens, new HashSet<>());
	}

	/**
	 * Preprocesses the given query. The preprocessed query is returned. This method also detects trivial reference
	 * cycles like "foo = [foo]", which are unsupported (use "foo = true" instead). It does not detect cycles on higher
	 * levels. You need to check for those somewhere else.
	 */
	protected List<QueryToken> preprocessQuery(
			List<QueryToken> tokens, Set<String> encounteredValues)
			throws QueryParsingException, StorageException {
		List<QueryToken> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			QueryToken token = tokens.get(i);
			if (isKeyword(token)) {
				// Each replacement gets its own copy of the encountered values, so values seen in
				// one expansion do not block a sibling expansion elsewhere in the query. The
				// returned count skips the consumed tokens; the loop's own increment then moves
				// past the keyword itself.
				i += insertReplacement(i, tokens, result, new HashSet<>(encounteredValues));
			} else {
				result.add(token);
			}
		}
		return result;
	}

	private boolean isKeyword(QueryToken token) {
		// The keyword matches only literal tokens and ignores case, so "USER" and "user" are both
		// replaced.
		return token.getType() == EQueryTokenType.LITERAL && getKeyword().equalsIgnoreCase(token.getText());
	}

	/**
	 * Extracts the parameter from the {@link EQueryTokenType#PAREN_OPEN} + {@link EQueryTokenType#LITERAL} +
	 * {@link EQueryTokenType#PAREN_CLOSE} pattern starting at the given index.
	 *
	 * @param errorContext Context for case of error, e.g. "KEYWORD" that is displayed in the error message.
	 */
	static String extractParameterName(List<QueryToken> tokens, int start, String errorContext)
			throws QueryParsingException {
		// Checks open paren, literal and close paren in order, so the first missing piece is the
		// one reported.
		assertTokenType(tokens, start, EQueryTokenType.PAREN_OPEN, errorContext);
		assertTokenType(tokens, start + 1, EQueryTokenType.LITERAL, errorContext);
		assertTokenType(tokens, start + 2, EQueryTokenType.PAREN_CLOSE, errorContext);
		return tokens.get(start + 1).getText();
	}

	/**
	 * Like {@link #extractParameterName(List, int, String)} but an empty {@link Optional} is returned instead of
	 * throwing a parsing exception.
	 */
	protected Optional<String> extractSingularParameter(List<QueryToken> tokens, int start) {
		// Needs three tokens from start onward; e.g. with 5 tokens and start 3, index 5 would be
		// out of range, so this returns empty instead of throwing.
		if (start + 2 >= tokens.size()) {
			return Optional.empty();
		}
		if (tokens.get(start).getType() == EQueryTokenType.PAREN_OPEN &&
				tokens.get(start + 1).getType() == EQueryTokenType.LITERAL &&
				tokens.get(start + 2).getType() == EQueryTokenType.PAREN_CLOSE) {

			return Optional.of(tokens.get(start + 1).getText());
		}
		return Optional.empty();
	}

	/**
	 * Verify if token is of expected type
	 *
	 * @param errorContext Context for case of error, e.g. "KEYWORD" that is displayed in the error message.
	 */
	static void assertTokenType(List<QueryToken> tokens, int index, EQueryTokenType expectedType,
								String errorContext)
			throws QueryParsingException {
		// An index past the end counts as a wrong type, so a query that stops right after the
		// keyword gives a parsing error, not an IndexOutOfBoundsException.
		if (index >= tokens.size() || tokens.get(index)
				.getType() != expectedType) {
			throw new QueryParsingException("Expected token type " + expectedType + " after " + errorContext);
		}
	}
}
