package com.melnevo.index.stacktrace.component;

import com.melnevo.index.stacktrace.visitor.IStacktraceVisitor;

import java.io.Serializable;

/** Represents one particular stacktrace component. */
public interface IStacktraceComponent extends Serializable {

	/**
	 * Add a {@link ExceptionRepresentation exception} to this component.
	 * 
	 * @throws IllegalStateException
	 *             if this operation is not allowed.
	 * */
	public default void add(ExceptionRepresentation component) {
		// Default rejects exceptions; only components that override this, such as Stacktrace,
		// accept them.
		throw new IllegalStateException("Cannot add initial exception to current element.");
	}

	/**
	 * Add a {@link StackFrame stack frame} to this component.
	 * 
	 * @throws IllegalStateException
	 *             if this operation is not allowed.
	 * */
	public default void add(StackFrame component) {
		// Default rejects frames; only components that override this, such as
		// ExceptionRepresentation, accept them.
		throw new IllegalStateException("Cannot add stack frame to current element.");
	}

	/** Returns a string representation of this component. */
	public String getStringRepresentation(int nestingLevel);

	/** Accepts the passed {@link IStacktraceVisitor} and lets it visit this component. */
	public void accept(IStacktraceVisitor stacktraceVisitor);
}
