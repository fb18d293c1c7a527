package eu.galriro.check.framework.preprocessor.rust;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for Rust attributes ({@code #[name]}, {@code #[name(args)]},
 * {@code #[name = value]}) in token streams. Outer attributes ({@code #[...]}) belong to the
 * following item; inner attributes ({@code #![...]}) are not considered attributes of an item here.
 */
public class RustAttributeUtils {

	/** Constructor. */
	private RustAttributeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the index of the first non-comment token at or after the given index (the size of
	 * the token list if there is none).
	 */
	public static int skipComments(List<IToken> tokens, int index) {
		int i = index;
		while (i < tokens.size() && isComment(tokens.get(i))) {
			i++;
		}
		return i;
	}

	/**
	 * Returns the index of the '#' starting the outer attribute that ends with the ']' at the given
	 * index, or -1 if the ']' ends no outer attribute.
	 */
	public static int findAttributeStartBackward(List<IToken> tokens, int closingBracketIndex) {
		int depth = 0;
		for (int i = closingBracketIndex; i >= 0; i--) {
			String text = tokens.get(i).getText();
			if ("]".equals(text)) {
				depth++;
			} else if ("[".equals(text)) {
				depth--;
				if (depth == 0) {
					int hashIndex = previousNonComment(tokens, i - 1);
					if (hashIndex >= 0 && "#".equals(tokens.get(hashIndex).getText())) {
						return hashIndex;
					}
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * Returns whether the outer attribute starting with the '#' at the given index contains a token
	 * with the given text (e.g. the attribute name).
	 */
	public static boolean attributeContainsToken(List<IToken> tokens, int hashIndex, String text) {
		AttributeRange range = parseAttribute(tokens, hashIndex);
		if (range == null) {
			return false;
		}
		for (int i = range.contentStart(); i < range.contentEnd(); i++) {
			if (text.equals(tokens.get(i).getText())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parses the outer attribute starting with the '#' at the given index. Returns null if no
	 * complete outer attribute starts there.
	 */
	public static @Nullable AttributeRange parseAttribute(List<IToken> tokens, int hashIndex) {
		if (hashIndex >= tokens.size() || !"#".equals(tokens.get(hashIndex).getText())) {
			return null;
		}
		int openIndex = skipComments(tokens, hashIndex + 1);
		if (openIndex >= tokens.size() || !"[".equals(tokens.get(openIndex).getText())) {
			return null;
		}
		int depth = 0;
		for (int i = openIndex; i < tokens.size(); i++) {
			String text = tokens.get(i).getText();
			if ("[".equals(text)) {
				depth++;
			} else if ("]".equals(text)) {
				depth--;
				if (depth == 0) {
					return new AttributeRange(hashIndex, openIndex + 1, i);
				}
			}
		}
		return null;
	}

	/** Returns the index of the last non-comment token at or before the given index, or -1. */
	private static int previousNonComment(List<IToken> tokens, int index) {
		int i = index;
		while (i >= 0 && isComment(tokens.get(i))) {
			i--;
		}
		return i;
	}

	/** Returns whether the token is a comment. */
	/* package */ static boolean isComment(IToken token) {
		return token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT;
	}

	/**
	 * The token range of an outer attribute.
	 *
	 * @param hashIndex
	 *            the index of the '#' starting the attribute
	 * @param contentStart
	 *            the index of the first token after the '['
	 * @param contentEnd
	 *            the index of the closing ']' (exclusive end of the content)
	 */
	public record AttributeRange(int hashIndex, int contentStart, int contentEnd) {

		/** Returns the index after the closing ']' of the attribute. */
		public int end() {
			return contentEnd + 1;
		}
	}
}
