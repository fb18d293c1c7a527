package com.melnevo.index.stacktrace.tokenizer.token;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A line of a stacktrace that names one stack frame; the language's token type comes from the subclass.
 */
public abstract class StackFrameTokenBase implements IStacktraceToken {

	/** The fully qualified name of the class of the method. */
	private final String className;

	/** The name of the method. */
	private final String methodName;

	/** The name of the file, <code>null</code> if the frame names none (e.g. a native method). */
	private final @Nullable String fileName;

	/** The line number, <code>null</code> if the frame names none. */
	private final @Nullable Integer lineNumber;

	/** Constructor. */
	protected StackFrameTokenBase(String className, String methodName, @Nullable String fileName,
			@Nullable Integer lineNumber) {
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
	public String toString() {
		return "StackFrameToken [className=" + className + ", methodName=" + methodName + ", fileName=" + fileName
				+ ", lineNumber=" + lineNumber + "]";
	}
}
