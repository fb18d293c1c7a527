package com.melnevo.index.stacktrace.visitor;

import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.resolver.UniformPathResolver;

import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Visits all exceptions and stack frames of a {@link Stacktrace} and sets the uniform path of each stack frame whose
 * file can be resolved with the {@link PathLookupIndex} (see {@link UniformPathResolver}).
 */
public class UniformPathStacktraceVisitor implements IStacktraceVisitor {

	/** Resolves the uniform paths of stack frames. */
	private final UniformPathResolver resolver;

	/** Constructor. */
	public UniformPathStacktraceVisitor(PathLookupIndex pathLookupIndex) {
		this.resolver = new UniformPathResolver(pathLookupIndex);
	}

	/** {@inheritDoc} */
	@Override
	public void visit(Stacktrace stacktrace) {
		if (stacktrace.getInitialException() != null) {
			stacktrace.getInitialException().accept(this);
		}
		for (ExceptionRepresentation causeException : stacktrace.getCauseExceptions()) {
			causeException.accept(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void visit(ExceptionRepresentation exception) {
		for (StackFrame stackFrame : exception.getStackFrames()) {
			stackFrame.accept(this);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void visit(StackFrame stackFrame) {
		resolver.resolveFileName(stackFrame).map(UniformPath::toString).ifPresent(stackFrame::setUniformPath);
	}
}
