package com.melnevo.index.stacktrace.parser;

import com.melnevo.index.stacktrace.component.Stacktrace;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

import java.util.List;

/**
 * Parser to parse a stacktrace from a list of {@link IStacktraceToken}s
 */
public class StacktraceParser {

	/**
	 * Exception when an error occurred while parsing the stacktrace
	 */
	public static class StacktraceParserException extends Exception {

		private static final long serialVersionUID = 1L;

		public StacktraceParserException(String message) {
			super(message);
		}
	}

	private final IStacktraceParserState initialState;

	/**
	 * @param initialState The initial parser state
	 */
	public StacktraceParser(IStacktraceParserState initialState) {
		this.initialState = initialState;
	}

	/**
	 * Parses a stacktrace from a list of {@link IStacktraceToken}s
	 * 
	 * @param tokens List of the tokens that have been tokenized from the stacktrace
	 * @return The stacktrace representation
	 * @throws StacktraceParserException When a token is not valid in the current parser state
	 */
	public Stacktrace parse(List<IStacktraceToken> tokens) throws StacktraceParserException {
		Stacktrace stacktrace = new Stacktrace();
		IStacktraceParserState state = initialState;
		for (IStacktraceToken token : tokens) {
			// The type check must come before handleToken, because every state casts the token to
			// the concrete type its valid set promises; an unchecked token would fail with a
			// ClassCastException instead of this exception.
			if (!state.getValidTokenTypes().contains(token.getTokenType())) {
				throw new StacktraceParserException("Illegal token: " + token);
			}
			state.handleToken(stacktrace, token);
			// A state returns null for token types outside its valid set, so the check above is
			// what keeps state from being null on the next pass.
			state = state.getNextState(token);
		}
		// An empty token list yields an empty Stacktrace, and the list may end in any state, so a
		// trace cut off after its exception line still parses.
		return stacktrace;
	}

}
