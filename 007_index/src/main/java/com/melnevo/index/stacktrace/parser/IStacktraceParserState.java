package com.melnevo.index.stacktrace.parser;

import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.EnumSet;

/**
 * A parser state of the state machine used to parse a stack trace
 */
public interface IStacktraceParserState {

	/**
	 * Returns the set of stacktrace token types that are valid in this state
	 */
	EnumSet<EStacktraceTokenType> getValidTokenTypes();

	/**
	 * Handles a token, for example by saving its value in the stacktrace
	 * representation
	 * 
	 * @param stacktrace The stacktrace representation that is currently being built
	 * @param token      Stacktrace token to handle
	 */
	void handleToken(Stacktrace stacktrace, IStacktraceToken token);

	/**
	 * Returns its successor state depending on the stacktrace token type
	 * 
	 * @param token Current stacktrace token
	 * @return The next parser state to move to
	 */
	IStacktraceParserState getNextState(IStacktraceToken token);

}
