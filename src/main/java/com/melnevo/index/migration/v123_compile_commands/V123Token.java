package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;

/**
 * Stored form of the token base class of the check framework at storage version 123. Its subclasses name the
 * language.
 */
public abstract class V123Token implements V123IToken, Serializable {

	private static final long serialVersionUID = 1L;

	/** The type of the token. */
	private final V123ETokenType type;

	/** The 0-based offset of the first character. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The text of the token. */
	private final String text;

	/** The id of the origin (usually the uniform path). */
	private final String originId;

	/** Constructor. The offset must fit into an int, as tokens store it. */
	protected V123Token(V123ETokenType type, long offset, int lineNumber, String text, String originId) {
		this.type = type;
		this.offset = Math.toIntExact(offset);
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return type + " '" + text + "' (" + originId + ":" + lineNumber + ", offset " + offset + ")";
	}
}
