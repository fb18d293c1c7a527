package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility methods for searching token lists by token texts. Methods returning an index return -1
 * if nothing is found.
 */
public class TokenStreamTextUtils {

	/** Constructor. */
	private TokenStreamTextUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the concatenated texts of the tokens (without separator). */
	public static String concatTokenTexts(List<IToken> tokens) {
		return concatTokenTexts(tokens, "");
	}

	/** Returns the texts of the tokens joined by the separator. */
	public static String concatTokenTexts(List<IToken> tokens, String separator) {
		return tokens.stream().map(IToken::getText).collect(Collectors.joining(separator));
	}

	/** Returns the texts of the tokens. */
	public static List<String> getTokenTexts(List<IToken> tokens) {
		List<String> result = new ArrayList<>();
		for (IToken token : tokens) {
			result.add(token.getText());
		}
		return result;
	}

	/** Returns whether the token has the given type and text. */
	public static boolean is(IToken token, ETokenType type, String text) {
		return token.getType() == type && token.getText().equals(text);
	}

	/** Returns whether a token has one of the given texts. */
	public static boolean contains(List<IToken> tokens, String... texts) {
		for (String text : texts) {
			if (findFirst(tokens, text) != -1) {
				return true;
			}
		}
		return false;
	}

	/** Returns the index of the first token with the given text, or -1. */
	public static int findFirst(List<IToken> tokens, String text) {
		return findFirst(tokens, 0, tokens.size(), text);
	}

	/** Returns the index of the first token whose text is one of the given texts, or -1. */
	public static int findFirst(List<IToken> tokens, Collection<String> texts) {
		for (int i = 0; i < tokens.size(); i++) {
			if (texts.contains(tokens.get(i).getText())) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the index of the first token with the given text in the range (end exclusive), or -1. */
	public static int findFirst(List<IToken> tokens, int startIndex, int endIndex, String text) {
		for (int i = Math.max(0, startIndex); i < Math.min(endIndex, tokens.size()); i++) {
			if (tokens.get(i).getText().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the indices of all tokens with the given text. */
	public static List<Integer> findAll(List<IToken> tokens, String text) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getText().equals(text)) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns whether the tokens from the start index have the given texts (case-sensitive). */
	public static boolean hasSequence(List<IToken> tokens, int startIndex, String... texts) {
		return hasSequence(tokens, startIndex, true, texts);
	}

	/** Returns whether the tokens from the start index have the given texts. */
	private static boolean hasSequence(List<IToken> tokens, int startIndex, boolean caseSensitive, String... texts) {
		if (startIndex < 0 || startIndex + texts.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < texts.length; i++) {
			String text = tokens.get(startIndex + i).getText();
			if (caseSensitive ? !text.equals(texts[i]) : !text.equalsIgnoreCase(texts[i])) {
				return false;
			}
		}
		return true;
	}

	/** Returns the index of the first occurrence of the sequence of texts (case-sensitive), or -1. */
	public static int findSequence(List<IToken> tokens, String... texts) {
		return findSequence(tokens, true, texts);
	}

	/** Returns the index of the first occurrence of the sequence of texts, or -1. */
	public static int findSequence(List<IToken> tokens, boolean caseSensitive, String... texts) {
		for (int i = 0; i < tokens.size(); i++) {
			if (hasSequence(tokens, i, caseSensitive, texts)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the first occurrence (from the start index) of the sequence of texts
	 * whose first token has the given type, or -1.
	 */
	public static int findSequence(List<IToken> tokens, int startIndex, ETokenType firstType, String... texts) {
		List<Integer> all = findAllSequences(tokens, startIndex, firstType, texts);
		if (all.isEmpty()) {
			return -1;
		}
		return all.getFirst();
	}

	/**
	 * Returns the start indices (from the start index) of all occurrences of the sequence of texts
	 * whose first token has the given type.
	 */
	public static List<Integer> findAllSequences(List<IToken> tokens, int startIndex, ETokenType firstType,
			String... texts) {
		List<Integer> result = new ArrayList<>();
		for (int i = Math.max(0, startIndex); i < tokens.size(); i++) {
			if (tokens.get(i).getType() == firstType && hasSequence(tokens, i, true, texts)) {
				result.add(i);
			}
		}
		return result;
	}
}
