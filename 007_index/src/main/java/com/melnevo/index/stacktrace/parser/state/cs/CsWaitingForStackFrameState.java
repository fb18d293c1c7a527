/*
 * Requires at least one C# stack frame after the exception. The first frame token becomes a
 * StackFrame whose Location carries the token's file name and line number, and it is appended to
 * the exception from getLastException. The parser then moves to CsFoundAtLeastOneStackFrameState.
 * An end-of-exception token here, before any frame, is rejected by parse.
 */
package com.melnevo.index.stacktrace.parser.state.cs;

import com.melnevo.index.stacktrace.component.Location;
import com.melnevo.index.stacktrace.component.StackFrame;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.tokenizer.token.cs.CsStackFrameToken;

import java.util.EnumSet;

/**
 * Parser state when the parser waits for a C# stack frame
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#CS_STACK_FRAME}
 * {@link #getNextState}: {@link CsFoundAtLeastOneStackFrameState}
 */
public class CsWaitingForStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.CS_STACK_FRAME);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_STACK_FRAME:
			CsStackFrameToken stackFrameToken = (CsStackFrameToken) genericToken;
			stacktrace.getLastException().add(StackFrame.withLocation(stackFrameToken.getClassName(),
					stackFrameToken.getMethodName(), new Location(stackFrameToken.getFileName(), stackFrameToken.getLineNumber())));
			break;
		default:
			break;
		}

	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_STACK_FRAME:
			// Only after this switch does CS_END_OF_EXCEPTION become valid, since this state never
			// accepts it.
			return new CsFoundAtLeastOneStackFrameState();
		default:
			return null;
		}
	}

}
