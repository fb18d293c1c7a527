package com.melnevo.index.stacktrace.tokenizer.token.java;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a Java stacktrace that names a cause exception, e.g. <code>Caused by: java.io.IOException: message</code>.
 */
public class JavaCauseExceptionToken implements IStacktraceToken {

	/** The name of the exception. */
	private final String exceptionName;

	/** The message of the exception, <code>null</code> if the line has none. */
	private final @Nullable String exceptionMessage;

	/** Constructor. */
	public JavaCauseExceptionToken(String exceptionName, @Nullable String exceptionMessage) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
	}

	/** Returns the name of the exception. */
	public String getExceptionName() {
		return exceptionName;
	}

	/** Returns the message of the exception, <code>null</code> if the line has none. */
	public @Nullable String getExceptionMessage() {
		return exceptionMessage;
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_CAUSE_EXCEPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage + "]";
	}
}
