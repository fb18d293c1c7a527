package org.solmerio.engine.sourcecode.coverage.volume.condition;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import java.util.List;

/**
 * A condition (boolean expression) of the code, given by its tokens, e.g. the tokens between the
 * parentheses of an if statement.
 */
public class Condition {

	/** The tokens of the condition. */
	private final List<IToken> tokens;

	/** Creates the condition made of the given tokens. */
	public Condition(List<IToken> tokens) {
		this.tokens = List.copyOf(tokens);
	}

	/** Returns the tokens of the condition. */
	public List<IToken> getTokens() {
		return tokens;
	}

	/** Returns the text of the condition: the texts of its tokens, separated by a space. */
	public String getText() {
		return TokenStreamTextUtils.concatTokenTexts(tokens, " ");
	}

	/** Returns whether the condition consists of a single literal (e.g. <code>true</code> or <code>0</code>). */
	public boolean isSingleLiteral() {
		return tokens.size() == 1 && tokens.getFirst().getType().isLiteral();
	}

	/**
	 * Returns whether the condition is empty (e.g. the condition of <code>for (;;)</code>) or a single
	 * literal, i.e. whether it is constant.
	 */
	public boolean isEmptyOrSingleLiteral() {
		return tokens.isEmpty() || isSingleLiteral();
	}

	/** Conditions are equal if they consist of equal tokens. */
	@Override
	public boolean equals(Object other) {
		return other instanceof Condition condition && tokens.equals(condition.tokens);
	}

	@Override
	public int hashCode() {
		return tokens.hashCode();
	}

	/** Returns the text of the condition. */
	@Override
	public String toString() {
		return getText();
	}
}
