/*
 * Accepts the cause exception that must follow a skipped-frame count. It builds the cause through
 * JavaStacktraceParserUtils, appends it to the list from getCauseExceptions, and then waits for
 * that cause's first stack frame.
 */
package com.melnevo.index.stacktrace.parser.state.java;

import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.EnumSet;

/**
 * Parser state when the parser waits for a cause Java exception
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#JAVA_CAUSE_EXCEPTION}
 * {@link #getNextState}: {@link JavaWaitingForStackFrameState}
 */
public class JavaWaitingForCauseExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_CAUSE_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		// Neither method checks the token type; both rely on parse rejecting every type other than
		// JAVA_CAUSE_EXCEPTION first.
		stacktrace.getCauseExceptions().add(JavaStacktraceParserUtils.createCauseExceptionFromJavaToken(genericToken));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		return new JavaWaitingForStackFrameState();
	}

}
