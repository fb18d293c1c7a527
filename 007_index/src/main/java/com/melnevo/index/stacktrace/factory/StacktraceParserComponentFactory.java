package com.melnevo.index.stacktrace.factory;

import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.StacktraceParser;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.StacktraceTokenizer;

import java.util.EnumSet;

/**
 * Factory for creating distinct stacktrace parser components, for example: {@link StacktraceTokenizer Tokenizer} and
 * {@link StacktraceParser Parser}.
 */
public abstract class StacktraceParserComponentFactory {

	/** Returns an appropriately configured {@link StacktraceTokenizer Tokenizer}. */
	public StacktraceTokenizer getTokenizer() {
		// Each call builds a new tokenizer from the subclass's token types.
		return new StacktraceTokenizer(getTokenTypes());
	}

	/** Returns an appropriately configured {@link StacktraceParser Parser}. */
	public StacktraceParser getParser() {
		// Each call builds a new parser with a fresh initial state, so parsers never share state
		// objects.
		return new StacktraceParser(getInitialParserState());
	}

	/** Returns the initial Parser state based on the provided type of stacktrace. */
	protected abstract IStacktraceParserState getInitialParserState();

	/** Returns the token types of the {@link StacktraceTokenizer Tokenizer} based on the provided type of stacktrace. */
	protected abstract EnumSet<EStacktraceTokenType> getTokenTypes();

}
