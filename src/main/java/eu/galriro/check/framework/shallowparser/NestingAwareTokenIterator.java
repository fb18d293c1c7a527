package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a token list from a start index and keeps track of the nesting depth given by
 * pairs of opening and closing token types (e.g. parentheses). After each call of
 * {@link #next()}, {@link #isTopLevel()} tells whether the returned token lies on the outermost
 * level. An opening or closing token itself belongs to the level outside of the nesting it
 * opens or closes.
 */
public class NestingAwareTokenIterator implements Iterator<IToken> {

	/** The iterated tokens. */
	private final List<IToken> tokens;

	/** The token types that open a nesting level. */
	private final List<ETokenType> openingTypes;

	/** The token types that close a nesting level. */
	private final List<ETokenType> closingTypes;

	/** The index of the next token to return. */
	private int position;

	/** The nesting depth after the last returned token. */
	private int depth;

	/** The nesting depth of the last returned token. */
	private int currentDepth;

	/**
	 * Constructor.
	 *
	 * @param tokens
	 *            the tokens to iterate
	 * @param startIndex
	 *            the index of the first token to return (which is on the top level)
	 * @param openingTypes
	 *            the token types that open a nesting level
	 * @param closingTypes
	 *            the token types that close a nesting level
	 */
	public NestingAwareTokenIterator(List<IToken> tokens, int startIndex, List<ETokenType> openingTypes,
			List<ETokenType> closingTypes) {
		this.tokens = tokens;
		this.position = startIndex;
		this.openingTypes = openingTypes;
		this.closingTypes = closingTypes;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasNext() {
		return position < tokens.size();
	}

	/** {@inheritDoc} */
	@Override
	public IToken next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		IToken token = tokens.get(position);
		position++;
		if (closingTypes.contains(token.getType())) {
			depth = Math.max(0, depth - 1);
		}
		currentDepth = depth;
		if (openingTypes.contains(token.getType())) {
			depth++;
		}
		return token;
	}

	/**
	 * Returns whether the token last returned by {@link #next()} is on the top level, i.e. not
	 * nested within opening and closing tokens (before the first call: whether iteration starts on
	 * the top level, which is always the case).
	 */
	public boolean isTopLevel() {
		return currentDepth == 0;
	}
}
