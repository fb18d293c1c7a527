/*
 * Supplies the Java pieces for the shared factory: parsers built from it start in the state that
 * waits for the initial exception, and tokenizers get the four Java token types.
 */
package com.melnevo.index.stacktrace.factory;

import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.state.java.JavaWaitingForInitialExceptionState;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;

import java.util.EnumSet;

/** Factory for resolving single parser components which belong to the state machine parsing Java stacktraces. */
public class JavaStacktraceParserComponentFactory extends StacktraceParserComponentFactory {

	/** {@inheritDoc} */
	@Override
	public IStacktraceParserState getInitialParserState() {
		// A new state is made on each call, so every parser returned by getParser starts from its
		// own state object.
		return new JavaWaitingForInitialExceptionState();
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<EStacktraceTokenType> getTokenTypes() {
		// This set is handed to each tokenizer that getTokenizer builds.
		return EnumSet
				.of(EStacktraceTokenType.JAVA_INITIAL_EXCEPTION, EStacktraceTokenType.JAVA_CAUSE_EXCEPTION,
						EStacktraceTokenType.JAVA_STACK_FRAME, EStacktraceTokenType.JAVA_MORE_IDENTIFIER);
	}

}
