package com.melnevo.index.stacktrace.tokenizer.token.cs;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.StackFrameTokenBase;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a C# stacktrace that names one stack frame, e.g. <code>at Foo.Bar.Baz() in C:\\src\\Bar.cs:line 23</code>.
 */
public class CsStackFrameToken extends StackFrameTokenBase {

	/** Constructor. */
	public CsStackFrameToken(String className, String methodName, @Nullable String fileName, @Nullable Integer lineNumber) {
		super(className, methodName, fileName, lineNumber);
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.CS_STACK_FRAME;
	}
}
