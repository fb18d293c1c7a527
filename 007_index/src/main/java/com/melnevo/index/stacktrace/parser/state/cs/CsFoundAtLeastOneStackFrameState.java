/*
 * Accepts the C# stack frames after the first one, plus the end-of-exception marker. Each frame
 * token becomes a StackFrame whose Location holds the token's file name and line number, and it is
 * appended to the exception that getLastException returns. Further frames keep the parser in this
 * same instance. The end marker records nothing and hands control to CsFoundEndOfExceptionState.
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
 * Parser state after the parser found at least one C# stack frame
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#CS_STACK_FRAME}
 * or {@link EStacktraceTokenType#CS_END_OF_EXCEPTION} {@link #getNextState}:
 * {@link CsFoundAtLeastOneStackFrameState} or
 * {@link CsFoundEndOfExceptionState}
 */
public class CsFoundAtLeastOneStackFrameState implements IStacktraceParserState {

	/**
	 * The state has no fields, which is why getNextState can return this for every further frame.
	 */
	public CsFoundAtLeastOneStackFrameState() {
	}

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.CS_STACK_FRAME, EStacktraceTokenType.CS_END_OF_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_STACK_FRAME:
			CsStackFrameToken stackFrameToken = (CsStackFrameToken) genericToken;
			stacktrace.getLastException().add(StackFrame.withLocation(stackFrameToken.getClassName(),
					stackFrameToken.getMethodName(), new Location(stackFrameToken.getFileName(), stackFrameToken.getLineNumber())));
			break;
		// CS_END_OF_EXCEPTION lands here: it only drives the state change.
		default:
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_STACK_FRAME:
			return this;
		case CS_END_OF_EXCEPTION:
			return new CsFoundEndOfExceptionState();
		// Not reached through StacktraceParser.parse, which throws first for any type outside
		// getValidTokenTypes.
		default:
			return null;
		}
	}

}
