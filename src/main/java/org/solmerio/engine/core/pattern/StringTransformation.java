package org.solmerio.engine.core.pattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Transforms strings (e.g. branch or partition names) by rules of a pattern and a replacement: the first rule whose
 * pattern matches the whole string replaces it (the replacement may refer to groups, e.g. {@code $1}); strings no
 * rule matches stay as they are.
 */
public class StringTransformation {

	/** The patterns and their replacements, in order. */
	private final PairList<Pattern, String> transformations;

	/** Constructor for a transformation without rules. */
	public StringTransformation() {
		this(new PairList<>());
	}

	/** Constructor with the given patterns and replacements. */
	public StringTransformation(PairList<Pattern, String> transformations) {
		this.transformations = new PairList<>(transformations);
	}

	/**
	 * Creates a transformation from pairs of a regular expression and a replacement.
	 *
	 * @throws SolmeRioException
	 *             if one of the regular expressions is invalid.
	 */
	public static StringTransformation fromStringPairs(PairList<String, String> pairs) throws SolmeRioException {
		StringTransformation transformation = new StringTransformation();
		for (int i = 0; i < pairs.size(); i++) {
			transformation.add(pairs.getFirst(i), pairs.getSecond(i));
		}
		return transformation;
	}

	/**
	 * Adds a rule.
	 *
	 * @throws SolmeRioException
	 *             if the regular expression is invalid.
	 */
	public void add(String regex, String replacement) throws SolmeRioException {
		try {
			add(Pattern.compile(regex), replacement);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid regular expression: " + regex, e);
		}
	}

	/** Adds a rule. */
	public void add(Pattern pattern, String replacement) {
		transformations.add(pattern, replacement);
	}

	/** Returns whether there is at least one rule. */
	public boolean containsTransformations() {
		return !transformations.isEmpty();
	}

	/** Transforms the string by the first rule whose pattern matches it entirely. */
	public String apply(String string) {
		for (int i = 0; i < transformations.size(); i++) {
			Matcher matcher = transformations.getFirst(i).matcher(string);
			if (matcher.matches()) {
				StringBuilder result = new StringBuilder();
				matcher.appendReplacement(result, transformations.getSecond(i));
				matcher.appendTail(result);
				return result.toString();
			}
		}
		return string;
	}
}
