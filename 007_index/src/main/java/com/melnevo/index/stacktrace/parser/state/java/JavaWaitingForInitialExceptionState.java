/*
 * Entry state for a Java stacktrace. The only token accepted is the initial exception, which
 * JavaStacktraceParserUtils turns into the stacktrace's initial exception. At least one stack
 * frame must come next, before anything else.
 */
package com.melnevo.index.stacktrace.parser.state.java;

import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.EnumSet;

/**
 * Parser state when the parser waits for an initial Java exception
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#JAVA_INITIAL_EXCEPTION}
 * {@link #getNextState}: {@link JavaWaitingForStackFrameState}
 */
public class JavaWaitingForInitialExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_INITIAL_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		// The exception is set rather than added, replacing any previous initial exception. The
		// token type goes unchecked because parse has already rejected any other type.
		stacktrace.setInitialException(JavaStacktraceParserUtils.createInitialExceptionFromJavaToken(genericToken));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		return new JavaWaitingForStackFrameState();
	}
}
