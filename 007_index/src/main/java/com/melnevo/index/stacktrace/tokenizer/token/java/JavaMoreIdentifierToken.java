/*
 * Holds the count from a Java "... N more" line, which stands in for frames already listed in the
 * enclosing trace.
 */
package com.melnevo.index.stacktrace.tokenizer.token.java;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * {@link JavaMoreIdentifierToken}.
 */
public class JavaMoreIdentifierToken implements IStacktraceToken {

	/**
	 * Kept as the matched digit string, e.g. "... 12 more" gives "12"; the tokenizer's pattern
	 * never yields zero or a sign.
	 */
	private final String amount;

	/**
	 * @param amount the number of omitted stack frames.
	 */
	public JavaMoreIdentifierToken(String amount) {
		this.amount = amount;
	}

	public String getAmount() {
		return amount;
	}

	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_MORE_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "MoreIdentifierToken [amount=" + amount + "]";
	}
}
