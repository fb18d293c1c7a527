package org.solmerio.engine.sourcecode.pattern;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression over the types of a token list. Token types are written in angle brackets, e.g.
 * <code>&lt;IDENTIFIER&gt;(&lt;DOT&gt;&lt;IDENTIFIER&gt;)*</code>; <code>&lt;IDENTIFIER=of&gt;</code> only matches
 * an identifier token with the text "of" (compared case-sensitively). All other characters have their usual
 * regular expression meaning, so "." matches any token and <code>[^&lt;COMMA&gt;&lt;DOT&gt;]</code> any token
 * that is neither a comma nor a dot.
 * <p>
 * Internally, each token is encoded as one character, so that the pattern can be evaluated by {@link Pattern}
 * and match positions are token indices.
 */
public class TokenTypePattern {

	/** The first character of the encoding (start of the Unicode private use area). */
	private static final char FIRST_CODE = '\uE000';

	/** The compiled pattern over the encoded tokens. */
	private final Pattern pattern;

	/** The codes of the token types whose tokens are constrained to a text by the pattern, by type and text. */
	private final Map<ETokenType, Map<String, Character>> textCodes = new HashMap<>();

	/** The codes of all text constraints of a token type, by type. */
	private final Map<ETokenType, StringBuilder> textCodesPerType = new HashMap<>();

	/** The number of text constraints, i.e. of codes assigned in {@link #textCodes}. */
	private int textCodeCount = 0;

	/**
	 * Constructor.
	 *
	 * @throws IllegalArgumentException
	 *             if the pattern names an unknown token type.
	 * @throws java.util.regex.PatternSyntaxException
	 *             if the pattern is no valid regular expression.
	 */
	public TokenTypePattern(String tokenTypePattern) {
		// The first translation registers all text constraints, so that in the second one each plain token
		// type also matches the tokens of that type with a constrained text, wherever they appear.
		translate(tokenTypePattern);
		pattern = Pattern.compile(translate(tokenTypePattern));
	}

	/** Translates the token type pattern into a regular expression over the encoded tokens. */
	private String translate(String tokenTypePattern) {
		StringBuilder regex = new StringBuilder();
		int characterClassDepth = 0;
		int i = 0;
		while (i < tokenTypePattern.length()) {
			char character = tokenTypePattern.charAt(i);
			if (character == '\\' && i + 1 < tokenTypePattern.length()) {
				regex.append(tokenTypePattern, i, i + 2);
				i += 2;
				continue;
			}
			// "(?<" starts a lookbehind or named group, not a token type
			if (character == '<' && !tokenTypePattern.startsWith("(?", i - 2)) {
				int closingIndex = tokenTypePattern.indexOf('>', i);
				if (closingIndex < 0) {
					throw new IllegalArgumentException("Unclosed token type in pattern: " + tokenTypePattern);
				}
				String codes = getCodes(tokenTypePattern.substring(i + 1, closingIndex));
				if (characterClassDepth > 0) {
					regex.append(codes);
				} else {
					regex.append('[').append(codes).append(']');
				}
				i = closingIndex + 1;
				continue;
			}
			if (character == '[') {
				characterClassDepth++;
			} else if (character == ']' && characterClassDepth > 0) {
				characterClassDepth--;
			}
			regex.append(character);
			i++;
		}
		return regex.toString();
	}

	/**
	 * Returns the codes (as regular expression character class content) that a token type expression
	 * (<code>TYPE</code> or <code>TYPE=text</code>) matches.
	 */
	private String getCodes(String tokenTypeExpression) {
		int equalsIndex = tokenTypeExpression.indexOf('=');
		if (equalsIndex < 0) {
			ETokenType type = ETokenType.valueOf(tokenTypeExpression);
			StringBuilder codes = new StringBuilder(escape(getTypeCode(type)));
			StringBuilder typeTextCodes = textCodesPerType.get(type);
			if (typeTextCodes != null) {
				codes.append(typeTextCodes);
			}
			return codes.toString();
		}
		ETokenType type = ETokenType.valueOf(tokenTypeExpression.substring(0, equalsIndex));
		String text = tokenTypeExpression.substring(equalsIndex + 1);
		Map<String, Character> codesByText = textCodes.computeIfAbsent(type, key -> new HashMap<>());
		Character code = codesByText.get(text);
		if (code == null) {
			code = (char) (FIRST_CODE + ETokenType.values().length + textCodeCount);
			textCodeCount++;
			codesByText.put(text, code);
			textCodesPerType.computeIfAbsent(type, key -> new StringBuilder()).append(escape(code));
		}
		return escape(code);
	}

	/** Returns the code of the given token type. */
	private static char getTypeCode(ETokenType type) {
		return (char) (FIRST_CODE + type.ordinal());
	}

	/** Returns the regular expression escape of the given code. */
	private static String escape(char code) {
		return String.format("\\u%04X", (int) code);
	}

	/**
	 * Returns the code of the given token: the code of its type and text if the pattern constrains them,
	 * otherwise the code of its type.
	 */
	private char encode(IToken token) {
		Map<String, Character> codesByText = textCodes.get(token.getType());
		if (codesByText != null) {
			Character code = codesByText.get(token.getText());
			if (code != null) {
				return code;
			}
		}
		return getTypeCode(token.getType());
	}

	/** Returns a matcher of this pattern for the given tokens. */
	public EnumPatternMatcher matcher(List<IToken> tokens) {
		StringBuilder encodedTokens = new StringBuilder(tokens.size());
		for (IToken token : tokens) {
			encodedTokens.append(encode(token));
		}
		return new EnumPatternMatcher(pattern.matcher(encodedTokens));
	}

	/** Returns the tokens of all (non-overlapping) matches in the given tokens, in order. */
	public List<List<IToken>> matchAll(List<IToken> tokens) {
		List<List<IToken>> matches = new ArrayList<>();
		EnumPatternMatcher matcher = matcher(tokens);
		while (matcher.find()) {
			matches.add(new ArrayList<>(tokens.subList(matcher.start(), matcher.end())));
		}
		return matches;
	}

	/** Returns the token indices at which the (non-overlapping) matches in the given tokens start, in order. */
	public List<Integer> matchAllStartIndices(List<IToken> tokens) {
		List<Integer> startIndices = new ArrayList<>();
		EnumPatternMatcher matcher = matcher(tokens);
		while (matcher.find()) {
			startIndices.add(matcher.start());
		}
		return startIndices;
	}
}
