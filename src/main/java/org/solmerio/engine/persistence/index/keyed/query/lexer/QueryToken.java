package org.solmerio.engine.persistence.index.keyed.query.lexer;

import java.util.Objects;

/** A token of a query: its type, its text and the position of its first character in the query string. */
public class QueryToken {

	/** The type of this token. */
	private final EQueryTokenType type;

	/** The text of this token; for quoted literals the unquoted, unescaped content. */
	private final String text;

	/** Zero-based position of the token's first character in the query string. */
	private final int position;

	/** Constructor. */
	public QueryToken(EQueryTokenType type, String text, int position) {
		this.type = type;
		this.text = text;
		this.position = position;
	}

	/** Returns the type of this token. */
	public EQueryTokenType getType() {
		return type;
	}

	/** Returns the text of this token. */
	public String getText() {
		return text;
	}

	/** Returns the zero-based position of the token's first character in the query string. */
	public int getPosition() {
		return position;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof QueryToken token)) {
			return false;
		}
		return type == token.type && text.equals(token.text) && position == token.position;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, text, position);
	}

	@Override
	public String toString() {
		return type + "(" + text + ")@" + position;
	}
}
