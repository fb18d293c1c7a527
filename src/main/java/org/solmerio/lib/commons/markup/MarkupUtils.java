package org.solmerio.lib.commons.markup;

import java.util.Collection;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Helper methods for creating Markdown markup, e.g. for finding messages.
 */
public class MarkupUtils {

	/** The Markdown-relevant symbols that {@link #escapeMarkdownRelevantSymbols(String)} escapes. */
	private static final String[] MARKDOWN_RELEVANT_SYMBOLS = { "#", "*", "_", "~", "[", "]", "!", "`" };

	/** The HTML decimal character references of {@link #MARKDOWN_RELEVANT_SYMBOLS}, in the same order. */
	private static final String[] ESCAPED_MARKDOWN_RELEVANT_SYMBOLS = { "&#35;", "&#42;", "&#95;", "&#126;",
			"&#91;", "&#93;", "&#33;", "&#96;" };

	private MarkupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Formats the text as inline source code, i.e. surrounds it with backticks. If the text contains
	 * backticks, a longer run of backticks is used as delimiter (padded with spaces where the text
	 * starts or ends with a backtick), so the text is shown unchanged. Null is shown as "null".
	 */
	public static String formatAsSourceCode(@Nullable String code) {
		String text = String.valueOf(code);
		int longestBacktickRun = 0;
		int currentRun = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '`') {
				currentRun++;
				longestBacktickRun = Math.max(longestBacktickRun, currentRun);
			} else {
				currentRun = 0;
			}
		}
		String delimiter = "`".repeat(longestBacktickRun + 1);
		if (text.startsWith("`") || text.endsWith("`")) {
			text = " " + text + " ";
		}
		return delimiter + text + delimiter;
	}

	/** Formats each text with {@link #formatAsSourceCode(String)} and joins the results with ", ". */
	public static String formatAsSourceCode(Collection<String> codes) {
		return codes.stream().map(MarkupUtils::formatAsSourceCode).collect(Collectors.joining(", "));
	}

	/**
	 * Escapes the Markdown-relevant symbols {@code # * _ ~ [ ] ! `} as HTML decimal character
	 * references (e.g. "#" as "&amp;#35;"), so they are displayed literally. Null gives null.
	 */
	public static @Nullable String escapeMarkdownRelevantSymbols(@Nullable String text) {
		return org.apache.commons.lang3.StringUtils.replaceEach(text, MARKDOWN_RELEVANT_SYMBOLS,
				ESCAPED_MARKDOWN_RELEVANT_SYMBOLS);
	}

	/** Reverts {@link #escapeMarkdownRelevantSymbols(String)}. Null gives null. */
	public static @Nullable String unescapeMarkdownRelevantSymbols(@Nullable String text) {
		return org.apache.commons.lang3.StringUtils.replaceEach(text, ESCAPED_MARKDOWN_RELEVANT_SYMBOLS,
				MARKDOWN_RELEVANT_SYMBOLS);
	}
}
