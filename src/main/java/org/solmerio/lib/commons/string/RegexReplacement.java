package org.solmerio.lib.commons.string;

import java.util.regex.Pattern;

/**
 * A compiled regular expression together with the replacement for its matches (which may refer to
 * groups, as in {@link java.util.regex.Matcher#replaceAll(String)}).
 */
public class RegexReplacement {

	/** The compiled pattern. */
	private final Pattern pattern;

	/** The replacement for matches of the pattern. */
	private final String replacement;

	/** Constructor compiling the given regular expression. */
	public RegexReplacement(String regex, String replacement) {
		this.pattern = Pattern.compile(regex);
		this.replacement = replacement;
	}

	/** Returns the compiled pattern. */
	public Pattern getPattern() {
		return pattern;
	}

	/** Returns the replacement for matches of the pattern. */
	public String getReplacement() {
		return replacement;
	}
}
