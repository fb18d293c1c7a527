package com.melnevo.index.stacktrace.tokenizer.token.cs;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.ExceptionTokenBase;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a C# stacktrace that names an exception and its message, e.g. <code>System.Exception: message</code>.
 */
public class CsExceptionToken extends ExceptionTokenBase {

	/** Constructor. */
	public CsExceptionToken(String exceptionName, @Nullable String exceptionMessage) {
		super(exceptionName, exceptionMessage);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.CS_EXCEPTION;
	}
}
