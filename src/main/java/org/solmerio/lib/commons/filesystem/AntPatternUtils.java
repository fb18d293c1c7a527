package org.solmerio.lib.commons.filesystem;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Converts ANT patterns to regular expressions. In ANT patterns, {@code ?} matches one character and
 * {@code *} any number of characters within one path segment, while {@code **} matches across segments
 * ({@code **}{@code /} also matches no directory at all). Backslashes are treated as path separators, and a
 * pattern ending in a separator matches everything below it.
 */
public class AntPatternUtils {

	private AntPatternUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Converts the ANT pattern to a regular expression matching whole paths (with forward slashes).
	 *
	 * @throws java.util.regex.PatternSyntaxException
	 *             if the resulting expression is invalid.
	 */
	public static Pattern convertPattern(String antPattern, boolean caseSensitive) {
		String pattern = antPattern.replace('\\', '/');
		if (pattern.endsWith("/")) {
			pattern += "**";
		}
		StringBuilder regex = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			if (pattern.startsWith("**/", i)) {
				regex.append("(.*/)?");
				i += 3;
			} else if (pattern.startsWith("**", i)) {
				regex.append(".*");
				i += 2;
			} else {
				char c = pattern.charAt(i);
				if (c == '*') {
					regex.append("[^/]*");
				} else if (c == '?') {
					regex.append("[^/]");
				} else {
					regex.append(Pattern.quote(String.valueOf(c)));
				}
				i++;
			}
		}
		int flags = 0;
		if (!caseSensitive) {
			flags = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		return Pattern.compile(regex.toString(), flags);
	}

	/**
	 * Like {@link #convertPattern(String, boolean)}, but reports an invalid pattern with a checked exception.
	 *
	 * @throws SolmeRioException
	 *             if the pattern cannot be converted.
	 */
	public static Pattern convertPatternSafe(String antPattern, boolean caseSensitive) throws SolmeRioException {
		try {
			return convertPattern(antPattern, caseSensitive);
		} catch (PatternSyntaxException e) {
			throw new SolmeRioException("Invalid ANT pattern: " + antPattern, e);
		}
	}
}
