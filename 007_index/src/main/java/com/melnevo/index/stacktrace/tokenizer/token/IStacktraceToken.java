package com.melnevo.index.stacktrace.tokenizer.token;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;

/**
 * A token which represents a stacktrace element form a specific stacktrace
 * format.
 */
public interface IStacktraceToken {

	/** Returns the {@link EStacktraceTokenType}. */
	EStacktraceTokenType getTokenType();
}
