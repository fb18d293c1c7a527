package eu.galriro.check.framework.scanner;

import java.io.Serializable;
import java.util.Objects;

/**
 * Immutable token of a language. Tokens are equal if all their data are equal.
 */
public class Token implements IToken, Serializable {

	private static final long serialVersionUID = 1L;

	/** The type. */
	private final ETokenType type;

	/** The 0-based offset of the first character. */
	private final int offset;

	/** The 0-based line number. */
	private final int lineNumber;

	/** The text. */
	private final String text;

	/** The id of the origin (usually the uniform path). */
	private final String originId;

	/** The language. */
	private final ELanguage language;

	/** Constructor. */
	public Token(ETokenType type, int offset, int lineNumber, String text, String originId, ELanguage language) {
		this.type = type;
		this.offset = offset;
		this.lineNumber = lineNumber;
		this.text = text;
		this.originId = originId;
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public ETokenType getType() {
		return type;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		return text;
	}

	/** {@inheritDoc} */
	@Override
	public int getOffset() {
		return offset;
	}

	/** {@inheritDoc} */
	@Override
	public int getEndOffset() {
		return offset + text.length() - 1;
	}

	/** {@inheritDoc} */
	@Override
	public int getLineNumber() {
		return lineNumber;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public String getOriginId() {
		return originId;
	}

	/** {@inheritDoc} */
	@Override
	public IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId) {
		return new Token(type, offset, lineNumber, text, originId, language);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof Token token)) {
			return false;
		}
		return type == token.type && offset == token.offset && lineNumber == token.lineNumber
				&& text.equals(token.text) && originId.equals(token.originId) && language == token.language;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(type, offset, lineNumber, text, originId, language);
	}

	/** Returns a debug representation: type, text and position. */
	@Override
	public String toString() {
		return type + " '" + text + "' (offset " + offset + ", line " + lineNumber + ")";
	}
}
