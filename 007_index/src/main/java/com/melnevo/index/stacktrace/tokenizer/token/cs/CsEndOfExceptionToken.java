package com.melnevo.index.stacktrace.tokenizer.token.cs;

import com.melnevo.index.stacktrace.tokenizer.EStacktraceTokenType;
import com.melnevo.index.stacktrace.tokenizer.token.IStacktraceToken;

/**
 * Indicates the end of an inner C# exception.
 */
public class CsEndOfExceptionToken implements IStacktraceToken {

	/** {@inheritDoc} */
	@Override
	public EStacktraceTokenType getTokenType() {
		// This token carries no data; its type alone marks the boundary between inner and outer C#
		// frames.
		return EStacktraceTokenType.CS_END_OF_EXCEPTION;
	}
}
