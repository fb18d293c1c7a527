package com.melnevo.index.stacktrace.tokenizer.token;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a stacktrace that names an exception and its message; the language's token type comes from the subclass.
 */
public abstract class ExceptionTokenBase implements IStacktraceToken {

	/** The name of the exception. */
	private final String exceptionName;

	/** The message of the exception, <code>null</code> if the line has none. */
	private final @Nullable String exceptionMessage;

	/** Constructor. */
	protected ExceptionTokenBase(String exceptionName, @Nullable String exceptionMessage) {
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
	public String toString() {
		return "ExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage + "]";
	}
}
