package com.melnevo.index.stacktrace.tokenizer.token.java;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.StackFrameTokenBase;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a Java stacktrace that names one stack frame, e.g. <code>at de.example.Bar.baz(Bar.java:34)</code>.
 */
public class JavaStackFrameToken extends StackFrameTokenBase {

	/** Constructor. */
	public JavaStackFrameToken(String className, String methodName, @Nullable String fileName, @Nullable Integer lineNumber) {
		super(className, methodName, fileName, lineNumber);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.JAVA_STACK_FRAME;
	}
}
