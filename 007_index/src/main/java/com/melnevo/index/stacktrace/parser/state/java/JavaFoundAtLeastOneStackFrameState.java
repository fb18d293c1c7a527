/*
 * Java state reached after any stack frame. A further frame is appended to the exception from
 * getLastException. A cause exception token adds a new cause to the stacktrace and waits for that
 * cause's frames. A "more" token records a skipped-frame count on the newest exception and then
 * waits for a cause exception.
 */
package com.melnevo.index.stacktrace.parser.state.java;

import com.melnevo.index.stacktrace.component.ExceptionRepresentation;
import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.util.JavaStacktraceParserUtils;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;
import com.melnevo.index.stacktrace.tokenizer.token.java.JavaMoreIdentifierToken;

import java.util.EnumSet;

/**
 * Parser state after the parser found at least one Java stack frame
 * {@link #getValidTokenTypes()} : {@link EStacktraceTokenType#JAVA_CAUSE_EXCEPTION}
 * or {@link EStacktraceTokenType#JAVA_STACK_FRAME},
 * {@link EStacktraceTokenType#JAVA_MORE_IDENTIFIER} {@link #getNextState}:
 * {@link JavaWaitingForStackFrameState} {@link JavaFoundAtLeastOneStackFrameState},
 * {@link JavaWaitingForCauseExceptionState}
 */
public class JavaFoundAtLeastOneStackFrameState implements IStacktraceParserState {

	@Override
	public EnumSet<EStacktraceTokenType> getValidTokenTypes() {
		return EnumSet.of(EStacktraceTokenType.JAVA_CAUSE_EXCEPTION, EStacktraceTokenType.JAVA_STACK_FRAME,
				EStacktraceTokenType.JAVA_MORE_IDENTIFIER);
	}

	@Override
	public void handleToken(Stacktrace stacktrace, IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case JAVA_CAUSE_EXCEPTION:
			stacktrace.add(JavaStacktraceParserUtils.createCauseExceptionFromJavaToken(genericToken));
			break;
		case JAVA_MORE_IDENTIFIER:
			JavaMoreIdentifierToken moreIdentifierToken = (JavaMoreIdentifierToken) genericToken;
			// Picks the exception the count belongs to: the initial exception when no cause
			// exists, otherwise the last entry of getCauseExceptions; with causes A then B, B gets
			// the count.
			ExceptionRepresentation currentException = stacktrace.getInitialException();
			if (!stacktrace.getCauseExceptions().isEmpty()) {
				currentException = stacktrace.getCauseExceptions().get(stacktrace.getCauseExceptions().size() - 1);
			}
			// Integer.parseInt throws NumberFormatException for an amount that is not a decimal
			// int, and neither this method nor parse catches it; an amount of "12" stores 12.
			currentException.setSkippedStackFrames(Integer.parseInt(moreIdentifierToken.getAmount()));
			break;
		case JAVA_STACK_FRAME:
			stacktrace.getLastException().add(JavaStacktraceParserUtils.createStackFrameFromJavaToken(genericToken));
			break;
		default:
			break;
		}
	}

	@Override
	public IStacktraceParserState getNextState(IStacktraceToken genericToken) {
		switch (genericToken.getTokenType()) {
		case JAVA_CAUSE_EXCEPTION:
			return new JavaWaitingForStackFrameState();
		// After a skipped-frame count only a cause exception may follow, so another frame or count
		// fails parsing.
		case JAVA_MORE_IDENTIFIER:
			return new JavaWaitingForCauseExceptionState();
		case JAVA_STACK_FRAME:
			return new JavaFoundAtLeastOneStackFrameState();
		default:
			return null;
		}
	}

}
