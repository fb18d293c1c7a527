package eu.galriro.check.framework.scanner;

/**
 * A token produced by a scanner: its type, its text, its position in the scanned text and the
 * element (origin) it comes from.
 */
public interface IToken {

	/** Returns the type of the token. */
	ETokenType getType();

	/** Returns the text of the token as it stands in the scanned text. */
	String getText();

	/** Returns the 0-based offset of the first character of the token in the scanned text. */
	int getOffset();

	/**
	 * Returns the 0-based offset of the last character of the token (inclusive), i.e. offset plus
	 * text length minus one.
	 */
	int getEndOffset();

	/** Returns the 0-based number of the line the token starts in. */
	int getLineNumber();

	/** Returns the language of the token. */
	ELanguage getLanguage();

	/** Returns the id of the origin of the token, usually the uniform path of its element. */
	String getOriginId();

	/** Creates a new token of the same language with the given data. */
	IToken newToken(ETokenType type, int offset, int lineNumber, String text, String originId);
}
