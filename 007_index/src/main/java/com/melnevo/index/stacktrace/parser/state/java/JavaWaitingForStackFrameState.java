/*
 * Requires one Java stack frame after an initial or cause exception. The frame is built by
 * JavaStacktraceParserUtils and appended to the exception from getLastException. The parser then
 * moves to JavaFoundAtLeastOneStackFrameState, where causes and skipped-frame counts become valid.
 */
package com.melnevo.index.stacktrace.parser.state.java;

import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.EnumSet;

/**
 * Parser state when the parser waits for a Java stack frame
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#JAVA_STACK_FRAME}
 * {@link #getNextState}: {@link JavaFoundAtLeastOneStackFrameState}
 */
public class JavaWaitingForStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_STACK_FRAME);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		// The token type goes unchecked because parse guarantees JAVA_STACK_FRAME, so an exception
		// with no frames fails parsing.
		stacktrace.getLastException().add(JavaStacktraceParserUtils.createStackFrameFromJavaToken(genericToken));
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		return new JavaFoundAtLeastOneStackFrameState();
	}

}
