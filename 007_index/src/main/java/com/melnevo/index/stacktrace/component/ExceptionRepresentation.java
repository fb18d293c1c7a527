package com.melnevo.index.stacktrace.component;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/** Representation of an Exception. Can either be the <b>initial exception</b> or a <b>cause exception</b>. */
public class ExceptionRepresentation implements IStacktraceComponent {

	private static final long serialVersionUID = 1L;

	@JsonProperty("name")
	protected String name;
	@JsonProperty("message")
	protected @Nullable String message;
	@JsonProperty("threadName")
	protected @Nullable String threadName;
	@JsonProperty("stackFrames")
	protected List<StackFrame> stackFrames;
	@JsonProperty("skippedStackFrames")
	protected int skippedStackFrames;
	@JsonProperty("isCauseException")
	protected boolean isCauseException;

	/** {@inheritDoc} */
	@Override
	public void add(StackFrame component) {
		// Appends in call order, which is the order frames are printed and compared in equals.
		stackFrames.add(component);
	}

	/**
	 * No-argument constructor for deserialization; fields start as empty name, empty message, no
	 * thread name, not a cause exception.
	 */
	private ExceptionRepresentation() {
		this("", "", null, false);
	}

	/**
	 * Every instance starts with an empty, mutable frame list and zero skipped frames, so add can
	 * append without a null check.
	 */
	private ExceptionRepresentation(String name, String message, String threadName, boolean isCauseException) {
		this.name = name;
		this.message = message;
		this.threadName = threadName;
		this.stackFrames = new ArrayList<>();
		this.skippedStackFrames = 0;
		this.isCauseException = isCauseException;
	}

	/** Returns the name of the exception, e.g. <i>SQLException</i>. */
	public String getName() {
		return name;
	}

	/** Sets the name of the exception, e.g. <i>SQLException</i>. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the message of the exception, e.g. <i>Colummn 'X' not found</i>. */
	public String getMessage() {
		return message;
	}

	/** Sets the message of the exception, e.g. <i>Colummn 'X' not found</i>. */
	public void setMessage(String message) {
		this.message = message;
	}

	/** Returns the stack trace-assigned {@link StackFrame StackFrames} of this exception. */
	public List<StackFrame> getStackFrames() {
		return stackFrames;
	}

	/** Sets the stack trace-assigned {@link StackFrame StackFrames} of this exception. */
	public void setStackFrames(List<StackFrame> stackFrames) {
		this.stackFrames = stackFrames;
	}

	/** Returns the count of {@link StackFrame StackFrames} which have been skipped during processing. */
	public int getSkippedStackFrames() {
		return skippedStackFrames;
	}

	/**
	 * Sets the count of {@link com.melnevo.index.stacktrace.component.StackFrame StackFrames} which have been skipped
	 * during processing.
	 */
	public void setSkippedStackFrames(int skippedStackFrames) {
		this.skippedStackFrames = skippedStackFrames;
	}

	/** Returns the thread name, e.g. <i>main</i>, assigned to this <i>initial exception</i>. */
	public String getThreadName() {
		return threadName;
	}

	/** Sets the thread name, e.g. <i>main</i>, assigned to this <i>initial exception</i>. */
	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Returns {@code true}, if this exception object represents a <i>cause exception</i>, or {@code false} if it
	 * represents the <i>initial exception</i>.
	 */
	public boolean isCauseException() {
		return isCauseException;
	}

	/**
	 * Sets {@code true}, if this exception object represents a <i>cause exception</i>, or {@code false} if it
	 * represents the <i>initial exception</i>.
	 */
	public void setCauseException(boolean isCauseException) {
		this.isCauseException = isCauseException;
	}

	/** {@inheritDoc} */
	@Override
	public String getStringRepresentation(int nestingLevel) {
		String indentation = StringUtils.fillString(nestingLevel, '\t');
		StringBuilder stringBuilder = new StringBuilder();
		String exceptionTypeName = "InitialException";
		if (isCauseException) {
			exceptionTypeName = "CauseException";
		}

		stringBuilder.append(indentation + "[" + exceptionTypeName);
		// Only an initial exception prints its thread name; a cause exception keeps any thread
		// name set through the setter but never shows it.
		if (!isCauseException && this.threadName != null) {
			stringBuilder.append(" threadName=\"" + threadName + "\"");
		}
		// The name is always printed, even when empty, while a null message is omitted entirely.
		stringBuilder.append(" name=\"" + name + "\"");
		if (message != null) {
			stringBuilder.append(" message=\"" + message + "\"");
		}
		stringBuilder.append("]" + StringUtils.LINE_SEPARATOR);

		// Frames are indented one level deeper than the exception header.
		for (StackFrame stackFrame : stackFrames) {
			stringBuilder.append(stackFrame.getStringRepresentation(nestingLevel + 1));
		}

		// A count of zero or less prints no marker; for example 3 skipped frames at nesting level
		// 1 print two tabs then "[3 more]".
		if (skippedStackFrames > 0) {
			stringBuilder.append(
					indentation + "\t[" + skippedStackFrames + " more]" + StringUtils.LINE_SEPARATOR);
		}

		// The closing tag repeats the same type name as the opening tag, so cause and initial
		// blocks stay distinguishable.
		stringBuilder.append(indentation + "[/" + exceptionTypeName + "]" + StringUtils.LINE_SEPARATOR);

		return stringBuilder.toString();
	}

	/** Returns a new <i>initial exception</i>. */
	public static ExceptionRepresentation newInitialException(String name, String message, String threadName) {
		return new ExceptionRepresentation(name, message, threadName, false);
	}

	/** Returns a new <i>cause exception</i>. */
	public static ExceptionRepresentation newCauseException(String name, String message) {
		// A cause exception is always created without a thread name.
		return new ExceptionRepresentation(name, message, null, true);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getStringRepresentation(0);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same six fields that equals compares, including the frame list, so mutating
		// frames after use as a map key changes the hash.
		return Objects.hash(name, message, threadName, stackFrames, skippedStackFrames, isCauseException);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o == null) {
			return false;
		}

		// Exact class comparison rather than instanceof, so a subclass instance never equals a
		// base instance.
		if (getClass() != o.getClass()) {
			return false;
		}

		ExceptionRepresentation other = (ExceptionRepresentation) o;
		return Objects.equals(name, other.name) && Objects.equals(message, other.message) && Objects
				.equals(threadName, other.threadName) && Objects.equals(stackFrames, other.stackFrames) && Objects
				.equals(skippedStackFrames, other.skippedStackFrames) && Objects
				.equals(isCauseException, other.isCauseException);
	}

	/** {@inheritDoc} */
	@Override
	public void accept(IStacktraceVisitor stacktraceVisitor) {
		stacktraceVisitor.visit(this);
	}
}
