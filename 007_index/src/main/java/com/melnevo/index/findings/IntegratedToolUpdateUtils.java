package com.melnevo.index.findings;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utils for findings of integrated external tools. */
public final class IntegratedToolUpdateUtils {

	/** Characters that are escaped in Markdown. */
	private static final Set<Character> MARKDOWN_ESCAPE_CHARACTERS = new HashSet<>(
			Arrays.asList('[', ']', '(', ')', '*', '#', '_', '~', '^', '+', '=', '>'));

	/**
	 * Prepares the input markdown String to be displayed unambiguously by escaping
	 * special markdown characters and dots enclosed by letters or digits. Text
	 * enclosed in backticks or in single quotes is not escaped. If nothing had to be
	 * escaped, the input is returned unchanged.
	 */
	public static String makeMarkdownUnambiguous(String inputMarkdown) {
		// Set only when a character gets a backslash, so the input instance can be returned as is
		// when nothing was escaped.
		boolean changed = false;
		boolean inSingleQuote = false;
		boolean inBackticks = false;
		StringBuilder builder = new StringBuilder();
		char[] chars = inputMarkdown.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			// Backticks and single quotes toggle the quoted state and are never escaped
			// themselves. An unmatched quote leaves the rest of the text unescaped, e.g. in "don't
			// [x]" the bracket stays as is.
			if (c == '`') {
				inBackticks = !inBackticks;
				builder.append(c);
			} else if (c == '\'') {
				inSingleQuote = !inSingleQuote;
				builder.append(c);
			} else if (inSingleQuote || inBackticks) {
				builder.append(c);
			} else if (MARKDOWN_ESCAPE_CHARACTERS.contains(c) || isDotEnclosedByLettersOrDigits(i, chars)) {
				// a "." between letters or digits (e.g. OCL.01) is escaped so it is not
				// interpreted as an enumerated list item
				builder.append('\\');
				builder.append(c);
				changed = true;
			} else {
				builder.append(c);
			}
		}
		// Callers can use an identity check to see that no escaping was needed.
		if (!changed) {
			return inputMarkdown;
		}
		return builder.toString();
	}

	/**
	 * Index 0 and the last index never count, so "A." or ".5" stay unescaped. For "OCL.01" the dot
	 * at index 3 has 'L' and '0' as neighbors, so it is escaped.
	 */
	private static boolean isDotEnclosedByLettersOrDigits(int arrayIndex, char[] chars) {
		return arrayIndex > 0 && arrayIndex < chars.length - 1
				&& chars[arrayIndex] == '.'
				&& Character.isLetterOrDigit(chars[arrayIndex - 1])
				&& Character.isLetterOrDigit(chars[arrayIndex + 1]);
	}

	/** Forbid instantiation by clients. */
	private IntegratedToolUpdateUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
