package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

/**
 * A token list with a current position, e.g. for matching a {@link TokenPattern} at a position
 * with {@link TokenPattern#matchAtCurrentPosition(TokenStream)}.
 */
public class TokenStream {

	/** The tokens. */
	private final List<IToken> tokens;

	/** The index of the current token. */
	private int position;

	/** Constructor. */
	public TokenStream(List<IToken> tokens, int position) {
		this.tokens = tokens;
		this.position = position;
	}

	/** Returns the tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the index of the current token. */
	public int getPosition() {
		return position;
	}

	/** Sets the index of the current token. */
	public void setPosition(int position) {
		this.position = position;
	}
}
