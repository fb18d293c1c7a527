/*
 * Accepts only an exception token and adds a new initial ExceptionRepresentation, built from the
 * token's name and message, to the stacktrace. It then moves on to CsWaitingForStackFrameState, so
 * a trace parsed from this state must open with an exception followed by at least one frame.
 */
package com.melnevo.index.stacktrace.parser.state.cs;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.tokenizer.token.cs.CsExceptionToken;

import java.util.EnumSet;

/**
 * Parser state when the parser waits for a C# exception
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#CS_EXCEPTION}
 * {@link #getNextState}: {@link CsWaitingForStackFrameState}
 */
public class CsWaitingForExceptionState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.CS_EXCEPTION);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_EXCEPTION:
			CsExceptionToken exceptionToken = (CsExceptionToken) genericToken;
			stacktrace.add(ExceptionRepresentation.newInitialException(exceptionToken.getExceptionName(),
					exceptionToken.getExceptionMessage(), null));
			break;
		default:
			break;
		}

	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case CS_EXCEPTION:
			// A fresh state is built on each transition; the states hold no fields, so no data is
			// carried forward.
			return new CsWaitingForStackFrameState();
		default:
			return null;
		}
	}

}
