package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

/**
 * One element of a match group: the tokens that a grouped part of a {@link TokenPattern} matched
 * once. A part matched several times (e.g. within a repetition) yields one element per match.
 */
public class MatchGroupElement {

	/** The matched tokens. */
	private final List<IToken> tokens;

	/** Constructor. */
	public MatchGroupElement(List<IToken> tokens) {
		this.tokens = List.copyOf(tokens);
	}

	/** Returns the matched tokens. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the texts of the matched tokens concatenated without separator. */
	public String concatTokenTexts() {
		return TokenStreamTextUtils.concatTokenTexts(tokens);
	}

	/** Returns the concatenated token texts. */
	@Override
	public String toString() {
		return concatTokenTexts();
	}
}
