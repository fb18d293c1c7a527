package org.solmerio.lib.commons.regex;

import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Frequently used precompiled regular expression patterns.
 */
public class Patterns {

	/** Matches one or more whitespace characters. */
	public static final Pattern WHITESPACE = Pattern.compile("\\s+");

	/** Matches one or more non-word characters (anything but letters, digits and underscore). */
	public static final Pattern MULTIPLE_NON_WORD_CHARACTERS = Pattern.compile("\\W+");

	/** Matches a single upper-case letter. */
	public static final Pattern SINGLE_UPPERCASE_LETTER = Pattern.compile("\\p{Lu}");

	/** Matches a single lower-case letter. */
	public static final Pattern SINGLE_LOWERCASE_LETTER = Pattern.compile("\\p{Ll}");

	/** Matches a single decimal digit. */
	public static final Pattern SINGLE_DIGIT = Pattern.compile("\\d");

	/** Matches a single special character, i.e. a character that is neither letter, digit nor whitespace. */
	public static final Pattern SINGLE_SPECIAL_CHARACTER = Pattern.compile("[^\\p{L}\\p{Nd}\\s]");

	private Patterns() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
