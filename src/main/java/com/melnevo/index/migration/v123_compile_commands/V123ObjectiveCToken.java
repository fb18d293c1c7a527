package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of the Objective-C token of the check framework at storage version 123.
 */
public class V123ObjectiveCToken extends V123Token {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	V123ObjectiveCToken(V123ETokenType type, long offset, int lineNumber, String text, String originId) {
		super(type, offset, lineNumber, text, originId);
	}

	/** {@inheritDoc} */
	@Override
	public V123ELanguage getLanguage() {
		return V123ELanguage.OBJECTIVE_C;
	}
}
