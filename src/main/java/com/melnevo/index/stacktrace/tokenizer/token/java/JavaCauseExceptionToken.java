package com.melnevo.index.stacktrace.tokenizer.token.java;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.ExceptionTokenBase;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a Java stacktrace that names a cause exception, e.g. <code>Caused by: java.io.IOException: message</code>.
 */
public class JavaCauseExceptionToken extends ExceptionTokenBase {

	/** Constructor. */
	public JavaCauseExceptionToken(String exceptionName, @Nullable String exceptionMessage) {
		super(exceptionName, exceptionMessage);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_CAUSE_EXCEPTION;
	}
}
