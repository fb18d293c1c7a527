package com.melnevo.index.stacktrace.visitor;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;

/** Visitor of the components of a {@link Stacktrace}. */
public interface IStacktraceVisitor {

	/** Visits a whole stacktrace. */
	void visit(Stacktrace stacktrace);

	/** Visits an initial or cause exception. */
	void visit(ExceptionRepresentation exception);

	/** Visits a stack frame. */
	void visit(StackFrame stackFrame);
}
