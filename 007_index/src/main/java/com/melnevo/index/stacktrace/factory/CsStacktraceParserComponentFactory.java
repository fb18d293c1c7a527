package com.melnevo.index.stacktrace.factory;

import com.melnevo.index.stacktrace.parser.IStacktraceParserState;
import com.melnevo.index.stacktrace.parser.state.cs.CsWaitingForExceptionState;
import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;

import java.util.EnumSet;

/** Factory for resolving single parser components which belong to the state machine parsing C# stacktraces. */
public class CsStacktraceParserComponentFactory extends StacktraceParserComponentFactory {

	/** {@inheritDoc} */
	@Override
	public IStacktraceParserState getInitialParserState() {
		return new CsWaitingForExceptionState();
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<EStacktraceTokenType> getTokenTypes() {
		// Only C# token types are enabled, so the tokenizer built from this set cannot emit Java
		// tokens for the C# parser.
		return EnumSet
				.of(EStacktraceTokenType.CS_EXCEPTION, EStacktraceTokenType.CS_STACK_FRAME,
						EStacktraceTokenType.CS_END_OF_EXCEPTION);
	}

}
