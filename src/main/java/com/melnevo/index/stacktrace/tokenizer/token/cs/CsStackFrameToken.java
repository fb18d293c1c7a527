package com.melnevo.index.stacktrace.tokenizer.token.cs;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a C# stacktrace that names one stack frame, e.g. <code>at Foo.Bar.Baz() in C:\\src\\Bar.cs:line 23</code>.
 */
public class CsStackFrameToken implements IStacktraceToken {

	/** The fully qualified name of the class of the method. */
	private final String className;

	/** The name of the method. */
	private final String methodName;

	/** The name of the file, <code>null</code> if the frame names none (e.g. a native method). */
	private final @Nullable String fileName;

	/** The line number, <code>null</code> if the frame names none. */
	private final @Nullable Integer lineNumber;

	/** Constructor. */
	public CsStackFrameToken(String className, String methodName, @Nullable String fileName, @Nullable Integer lineNumber) {
		this.className = className;
		this.methodName = methodName;
		this.fileName = fileName;
		this.lineNumber = lineNumber;
	}

	/** Returns the fully qualified name of the class of the method. */
	public String getClassName() {
		return className;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the name of the file, <code>null</code> if the frame names none. */
	public @Nullable String getFileName() {
		return fileName;
	}

	/** Returns the line number, <code>null</code> if the frame names none. */
	public @Nullable Integer getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		return EStacktraceTokenType.CS_STACK_FRAME;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "StackFrameToken [className=" + className + ", methodName=" + methodName + ", fileName=" + fileName
				+ ", lineNumber=" + lineNumber + "]";
	}
}
