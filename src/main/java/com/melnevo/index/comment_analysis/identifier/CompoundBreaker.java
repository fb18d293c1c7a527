package com.melnevo.index.comment_analysis.identifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Breaks compound identifiers into their words, e.g. "maxLineLength", "MAX_LINE_LENGTH" and "max-line-length" into
 * "max", "Line", "Length" (or the words in lower case).
 */
public class CompoundBreaker {

	/** Separators between words: anything that is no letter or digit. */
	private static final Pattern SEPARATORS = Pattern.compile("[^\\p{L}\\p{N}]+");

	/**
	 * Word boundaries within a part without separators: before an upper-case letter that follows a lower-case letter
	 * or digit ("lineLength"), before the last upper-case letter of a run that a lower-case letter follows
	 * ("HTTPServer"), and between letters and digits ("utf8", "8Bit").
	 */
	private static final Pattern CASE_BOUNDARIES = Pattern.compile(
			"(?<=[\\p{Ll}\\p{N}])(?=\\p{Lu})|(?<=\\p{Lu})(?=\\p{Lu}\\p{Ll})|(?<=\\p{L})(?=\\p{N})|(?<=\\p{N})(?=\\p{L})");

	private CompoundBreaker() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the words of the given compound, in their order, in lower case if asked for. */
	public static List<String> breakCompound(String compound, boolean toLowerCase) {
		List<String> words = new ArrayList<>();
		for (String part : SEPARATORS.split(compound)) {
			for (String word : CASE_BOUNDARIES.split(part)) {
				if (word.isEmpty()) {
					continue;
				}
				if (toLowerCase) {
					word = word.toLowerCase(Locale.ROOT);
				}
				words.add(word);
			}
		}
		return words;
	}
}
