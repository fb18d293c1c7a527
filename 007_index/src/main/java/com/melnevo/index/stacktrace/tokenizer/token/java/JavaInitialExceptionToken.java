package com.melnevo.index.stacktrace.tokenizer.token.java;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * {@link JavaInitialExceptionToken}.
 */
public class JavaInitialExceptionToken implements IStacktraceToken {

	/**
	 * Never null for tokens built by the tokenizer, since the exceptionName group is mandatory in
	 * its pattern.
	 */
	private final String exceptionName;
	private final String exceptionMessage;

	/**
	 * Null when the line lacked the "Exception in thread" prefix. In nested prefixes, the greedy
	 * pattern keeps only the thread name from the last prefix before the exception name.
	 */
	private final String threadName;

	/**
	 * Constructor.
	 *
	 * @param exceptionName    name of the exception.
	 * @param exceptionMessage message of the exception. if no exception
	 *                         message occurs, this parameter can be
	 *                         <code>null</code>.
	 * @param threadName       name of the current thread. If no thread name is
	 *                         specified, this parameter can be
	 *                         <code>null</code>.
	 */
	public JavaInitialExceptionToken(String exceptionName, String exceptionMessage, String threadName) {
		this.exceptionName = exceptionName;
		this.exceptionMessage = exceptionMessage;
		this.threadName = threadName;
	}

	public String getExceptionName() {
		return exceptionName;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public String getThreadName() {
		return threadName;
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_INITIAL_EXCEPTION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "InitialExceptionToken [exceptionName=" + exceptionName + ", exceptionMessage=" + exceptionMessage
				+ ", threadName=" + threadName + "]";
	}

}
