/*
 * Handles C# tokens that come after the end-of-exception marker. Only stack frames are accepted.
 * Each one is turned into a StackFrame with a file-and-line Location and appended to the exception
 * from getLastException, so frames after the marker join that same exception. The state returns
 * itself for every further frame.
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
 * Parser state after the parser found the end of the exception
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#CS_STACK_FRAME}
 * {@link #getNextState}: {@link CsFoundEndOfExceptionState}
 */
public class CsFoundEndOfExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		// Because CS_END_OF_EXCEPTION is left out, a second end marker makes parse throw
		// StacktraceParserException.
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
			return this;
		// Unreachable through parse, which rejects any other type before this is called.
		default:
			return null;
		}
	}

}
