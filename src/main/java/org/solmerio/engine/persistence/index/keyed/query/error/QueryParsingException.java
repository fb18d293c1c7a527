package org.solmerio.engine.persistence.index.keyed.query.error;

import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;

/**
 * Thrown if a query cannot be parsed or preprocessed. Carries the token at which the fault was found, if known, so
 * that callers can point to its position in the query string.
 */
public class QueryParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The token at which the fault was found. */
	private final @Nullable QueryToken token;

	/** Creates an exception without a known position. */
	public QueryParsingException(String message) {
		this(message, (Throwable) null, null);
	}

	/** Creates an exception for a fault at the given token. */
	public QueryParsingException(String message, @Nullable QueryToken token) {
		this(message, null, token);
	}

	/** Creates an exception for a fault in the given tokens; its position is that of the first token. */
	public QueryParsingException(String message, List<QueryToken> tokens) {
		this(message, null, tokens.isEmpty() ? null : tokens.getFirst());
	}

	/** Creates an exception without a known position caused by the given exception. */
	public QueryParsingException(String message, @Nullable Throwable cause) {
		this(message, cause, null);
	}

	/** Creates an exception for a fault at the given token caused by the given exception. */
	public QueryParsingException(String message, @Nullable Throwable cause, @Nullable QueryToken token) {
		super(message, cause);
		this.token = token;
	}

	/** Returns the token at which the fault was found, if known. */
	public Optional<QueryToken> getToken() {
		return Optional.ofNullable(token);
	}
}
