package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.scanner.Token;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * A rewrite rule for token streams of one language, given as a search and a replacement written in the language,
 * e.g. {@code $a1.HasValue} and {@code ($a1 != null && $a1.HasValue)}. A placeholder {@code $name} in the search
 * matches any single token (the same token wherever the placeholder recurs) and stands for that token in the
 * replacement; all other tokens match by type and text. Replacement tokens that are not placeholders get the position
 * of the first matched token.
 */
public class TokenStreamTransformationPattern {

	/** A placeholder in the pattern texts. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$(\\w+)");

	/** The prefix placeholders are scanned with, as identifiers. */
	private static final String PLACEHOLDER_PREFIX = "__placeholder__";

	/** The tokens of the search pattern. */
	private final List<IToken> searchTokens;

	/** The tokens of the replacement. */
	private final List<IToken> replacementTokens;

	/** The language of the transformed token streams. */
	private final ELanguage language;

	/** Creates the pattern from the search and replacement texts in the given language. */
	public TokenStreamTransformationPattern(String searchPattern, String replacementPattern, ELanguage language) {
		this.language = language;
		this.searchTokens = scanPattern(searchPattern);
		this.replacementTokens = scanPattern(replacementPattern);
	}

	/** Scans the pattern text, with placeholders as identifiers carrying the placeholder prefix. */
	private List<IToken> scanPattern(String pattern) {
		String text = PLACEHOLDER.matcher(pattern).replaceAll(PLACEHOLDER_PREFIX + "$1");
		return ScannerUtils.getTokens(text, language, "transformation pattern");
	}

	/** Returns the language of the transformed token streams. */
	public ELanguage getLanguage() {
		return language;
	}

	/** Returns the tokens after applying the given patterns one after the other. */
	public static List<IToken> applyPatterns(List<IToken> tokens, List<TokenStreamTransformationPattern> patterns) {
		List<IToken> result = tokens;
		for (TokenStreamTransformationPattern pattern : patterns) {
			result = pattern.apply(result);
		}
		return result;
	}

	/** Returns the tokens with each (non-overlapping, leftmost) match of the search replaced. */
	public List<IToken> apply(List<IToken> tokens) {
		if (searchTokens.isEmpty()) {
			return tokens;
		}
		List<IToken> result = new ArrayList<>();
		int position = 0;
		while (position < tokens.size()) {
			Map<String, IToken> bindings = match(tokens, position);
			if (bindings == null) {
				result.add(tokens.get(position));
				position++;
				continue;
			}
			IToken first = tokens.get(position);
			for (IToken replacement : replacementTokens) {
				IToken bound = bindings.get(replacement.getText());
				if (bound != null) {
					result.add(bound);
				} else {
					result.add(new Token(replacement.getType(), first.getOffset(), first.getLineNumber(),
							replacement.getText(), first.getOriginId(), first.getLanguage()));
				}
			}
			position += searchTokens.size();
		}
		return result;
	}

	/**
	 * Returns the placeholder bindings (by placeholder token text) if the search matches at the position, else null.
	 */
	private @Nullable Map<String, IToken> match(List<IToken> tokens, int position) {
		if (position + searchTokens.size() > tokens.size()) {
			return null;
		}
		Map<String, IToken> bindings = new HashMap<>();
		for (int i = 0; i < searchTokens.size(); i++) {
			IToken expected = searchTokens.get(i);
			IToken actual = tokens.get(position + i);
			if (expected.getText().startsWith(PLACEHOLDER_PREFIX)) {
				IToken bound = bindings.putIfAbsent(expected.getText(), actual);
				if (bound != null && !(bound.getType() == actual.getType() && bound.getText().equals(actual.getText()))) {
					return null;
				}
			} else if (expected.getType() != actual.getType() || !expected.getText().equals(actual.getText())) {
				return null;
			}
		}
		return bindings;
	}
}
