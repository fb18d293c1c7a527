package org.solmerio.lib.commons.string;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Simple natural language processing helpers for English texts, e.g. for checks on requirements
 * or manual test cases.
 */
public class SimpleNLPUtils {

	/** English adjectives/adverbs whose superlative is irregular (lower case). */
	public static final List<String> IRREGULAR_SUPERLATIVES = List.of("best", "worst", "most", "least",
			"farthest", "furthest");

	/** English adjectives/adverbs whose comparative is irregular (lower case). */
	public static final List<String> IRREGULAR_COMPARATIVES = List.of("better", "worse", "more", "less",
			"farther", "further");

	/** Matches one or more whitespace characters. */
	private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");

	private SimpleNLPUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Replaces every match of the pattern in the text by as many spaces as the match is long, so the
	 * ignored parts no longer take part in further matching while all offsets stay the same.
	 */
	public static String removeIgnoredSubstrings(Pattern ignorePattern, String text) {
		Matcher matcher = ignorePattern.matcher(text);
		StringBuilder result = new StringBuilder(text.length());
		while (matcher.find()) {
			matcher.appendReplacement(result, " ".repeat(matcher.end() - matcher.start()));
		}
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * Returns whether the substring of the given length at the given position is a whole word, i.e.
	 * neither preceded nor followed by a letter or digit.
	 */
	public static boolean hasWordBoundaries(int position, int length, String text) {
		boolean boundaryBefore = position == 0 || !Character.isLetterOrDigit(text.charAt(position - 1));
		int end = position + length;
		boolean boundaryAfter = end >= text.length() || !Character.isLetterOrDigit(text.charAt(end));
		return boundaryBefore && boundaryAfter;
	}

	/** Splits the text at whitespace into words. Empty strings are not returned. */
	public static List<String> splitIntoWords(String text) {
		return Arrays.stream(WHITESPACE_PATTERN.split(text)).filter(word -> !word.isEmpty()).toList();
	}

	/** Splits the text into (trimmed, non-blank) English sentences. */
	public static List<SentenceDetails> splitIntoSentences(String text) {
		BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.ENGLISH);
		iterator.setText(text);
		List<SentenceDetails> result = new ArrayList<>();
		int start = iterator.first();
		for (int end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
			String sentence = text.substring(start, end).trim();
			if (!sentence.isEmpty()) {
				result.add(new SentenceDetails(sentence));
			}
		}
		return result;
	}

	/** A sentence found by {@link #splitIntoSentences(String)}. */
	public static class SentenceDetails {

		/** The text of the sentence. */
		private final String sentence;

		/** Constructor. */
		public SentenceDetails(String sentence) {
			this.sentence = sentence;
		}

		/** Returns the text of the sentence. */
		public String getSentence() {
			return sentence;
		}
	}
}
