package org.solmerio.lib.commons.string;

import com.google.common.primitives.Ints;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Static helper methods for working with strings.
 */
public class StringUtils {

	/** The empty string. */
	public static final String EMPTY_STRING = "";

	/** The line separator of the current platform. */
	public static final String LINE_SEPARATOR = System.lineSeparator();

	/**
	 * Escape mapping for line breaks, for use with {@link #escapeChars(String, Map)} and
	 * {@link #unescapeChars(String, Map)}: a line break is escaped as backslash followed by "n".
	 */
	public static final Map<String, String> ESCAPE_NEWLINE = Map.of("\n", "\\n");

	/** Matches any line break: "\r\n", "\r" or "\n". */
	private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\r\\n|\\r|\\n");

	/** Matches whitespace (except line breaks) at the beginning of a line. */
	private static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("(?m)^[\\t\\f\\x0B ]+");

	/** The escape character used by {@link #splitWithEscapeCharacter(String, char)}. */
	private static final char ESCAPE_CHARACTER = '\\';

	/** The characters escaped by {@link #escapeMarkdownChars(String)}. */
	private static final String MARKDOWN_SPECIAL_CHARACTERS = "\\`*_{}[]()#+-.!";

	/** The ellipsis character appended by {@link #truncateWithEllipsis(String, int)}. */
	private static final String ELLIPSIS = "\u2026";

	/** The three dots appended by {@link #truncateWithThreeDots(String, int)}. */
	private static final String THREE_DOTS = "...";

	/** Default separator of {@link #concat(Iterable)}. */
	private static final String DEFAULT_CONCAT_SEPARATOR = " ";

	private StringUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the given string is null or empty. */
	public static boolean isEmpty(@Nullable String text) {
		return text == null || text.isEmpty();
	}

	/** Returns the given string, or the empty string if it is null. */
	public static String emptyIfNull(@Nullable String text) {
		if (text == null) {
			return EMPTY_STRING;
		}
		return text;
	}

	/** Returns the given string, or null if it is empty. */
	public static @Nullable String nullIfEmpty(@Nullable String text) {
		if (isEmpty(text)) {
			return null;
		}
		return text;
	}

	/** Returns the given string, or the default value if the string is null. */
	public static String defaultIfNull(@Nullable String text, String defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		return text;
	}

	/** Returns the given string, or the default value if the string is null or empty. */
	public static String defaultIfNullOrEmpty(@Nullable String text, String defaultValue) {
		if (isEmpty(text)) {
			return defaultValue;
		}
		return text;
	}

	/** Returns the given string if it is neither null nor empty, otherwise the alternative. */
	public static String isEmptyOrElse(@Nullable String text, String alternative) {
		return defaultIfNullOrEmpty(text, alternative);
	}

	/** Returns the first value if the condition holds, otherwise the second one. */
	public static String alternativeOnCondition(boolean condition, String valueIfTrue, String valueIfFalse) {
		if (condition) {
			return valueIfTrue;
		}
		return valueIfFalse;
	}

	/** Returns {@link Object#toString()} of the given object, or the empty string for null. */
	public static String safeToString(@Nullable Object object) {
		if (object == null) {
			return EMPTY_STRING;
		}
		return object.toString();
	}

	/** Encodes the string as UTF-8 bytes. */
	public static byte[] stringToBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/** Decodes UTF-8 bytes to a string. Returns null for null. */
	public static @Nullable String bytesToString(byte @Nullable [] bytes) {
		if (bytes == null) {
			return null;
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Decodes the bytes from the given offset to the end of the array as UTF-8. */
	public static String bytesToString(byte[] bytes, int offset) {
		return bytesToString(bytes, offset, bytes.length - offset);
	}

	/** Decodes the given number of bytes starting at the given offset as UTF-8. */
	public static String bytesToString(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	/** Decodes the bytes with the given charset. */
	public static String bytesToString(byte[] bytes, Charset charset) {
		return new String(bytes, charset);
	}

	/** Returns a stream of the text encoded with the given charset. */
	public static InputStream toInputStream(String text, Charset charset) {
		return new ByteArrayInputStream(text.getBytes(charset));
	}

	/** Encodes the bytes as lower-case hexadecimal string (two characters per byte). */
	public static String encodeAsHex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/**
	 * Decodes a hexadecimal string (upper or lower case) as created by {@link #encodeAsHex(byte[])}.
	 *
	 * @throws IllegalArgumentException
	 *             if the string has an odd length or contains non-hex characters.
	 */
	public static byte[] decodeFromHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}

	/** Concatenates the string representations of the items, separated by a space. */
	public static String concat(Iterable<?> items) {
		return concat(items, DEFAULT_CONCAT_SEPARATOR);
	}

	/**
	 * Concatenates the string representations of the items with the given separator. Null items are
	 * rendered as "null". A null iterable gives the empty string.
	 */
	public static String concat(@Nullable Iterable<?> items, String separator) {
		if (items == null) {
			return EMPTY_STRING;
		}
		StringJoiner joiner = new StringJoiner(separator);
		for (Object item : items) {
			joiner.add(String.valueOf(item));
		}
		return joiner.toString();
	}

	/** Array version of {@link #concat(Iterable, String)}. */
	public static String concat(Object[] items, String separator) {
		return concat(Arrays.asList(items), separator);
	}

	/**
	 * Concatenates the items with the given delimiter. Backslashes and occurrences of the delimiter
	 * within an item are escaped with a backslash, so the result can be split again with
	 * {@link #splitWithEscapeCharacter(String, char)}.
	 */
	public static String concatWithEscapeCharacter(List<String> items, char delimiter) {
		StringJoiner joiner = new StringJoiner(String.valueOf(delimiter));
		for (String item : items) {
			StringBuilder escaped = new StringBuilder(item.length());
			for (int i = 0; i < item.length(); i++) {
				char c = item.charAt(i);
				if (c == ESCAPE_CHARACTER || c == delimiter) {
					escaped.append(ESCAPE_CHARACTER);
				}
				escaped.append(c);
			}
			joiner.add(escaped);
		}
		return joiner.toString();
	}

	/**
	 * Splits the text at the separator. A backslash escapes the following character (so "\," is a
	 * literal comma for separator ',' and "\\" a literal backslash); escape characters are removed.
	 * A null or empty text gives an empty list.
	 *
	 * @throws IllegalArgumentException
	 *             if the text ends with an unescaped escape character.
	 */
	public static List<String> splitWithEscapeCharacter(@Nullable String text, char separator) {
		List<String> result = new ArrayList<>();
		if (isEmpty(text)) {
			return result;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == separator) {
				result.add(current.toString());
				current.setLength(0);
			} else if (c == ESCAPE_CHARACTER) {
				i++;
				if (i >= text.length()) {
					throw new IllegalArgumentException("Text must not end with the escape character: " + text);
				}
				current.append(text.charAt(i));
			} else {
				current.append(c);
			}
		}
		result.add(current.toString());
		return result;
	}

	/**
	 * Joins the items with the delimiter, except for the last two items, which are joined with the
	 * last delimiter. E.g. [a, b, c] with ", " and " and " gives "a, b and c".
	 */
	public static String joinDifferentLastDelimiter(List<String> items, String delimiter, String lastDelimiter) {
		if (items.size() <= 1) {
			return String.join(delimiter, items);
		}
		return String.join(delimiter, items.subList(0, items.size() - 1)) + lastDelimiter + items.getLast();
	}

	/** Collector version of {@link #joinDifferentLastDelimiter(List, String, String)}. */
	public static Collector<CharSequence, ?, String> joiningDifferentLastDelimiter(String delimiter,
			String lastDelimiter) {
		return Collectors.collectingAndThen(Collectors.mapping(CharSequence::toString, Collectors.toList()),
				items -> joinDifferentLastDelimiter(items, delimiter, lastDelimiter));
	}

	/** Returns the strings converted with {@link String#toLowerCase()}. */
	public static List<String> lowercaseList(Collection<String> strings) {
		return strings.stream().map(String::toLowerCase).collect(Collectors.toList());
	}

	/** Returns a list holding each string with the given prefix prepended. */
	public static List<String> prefixAll(Collection<String> strings, String prefix) {
		return strings.stream().map(string -> prefix + string).collect(Collectors.toList());
	}

	/** Returns the string representations of the given objects. */
	public static List<String> toStrings(Collection<?> objects) {
		return objects.stream().map(String::valueOf).collect(Collectors.toList());
	}

	/** Returns the map as string with one "key = value" entry per line. */
	public static String toString(Map<?, ?> map) {
		StringJoiner joiner = new StringJoiner(LINE_SEPARATOR);
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			joiner.add(entry.getKey() + " = " + entry.getValue());
		}
		return joiner.toString();
	}

	/** Returns the stack trace of the throwable (including causes) as string. */
	public static String obtainStackTrace(Throwable throwable) {
		return ExceptionUtils.getStackTrace(throwable);
	}

	/** Returns the word, with an "s" appended unless the count is exactly one. */
	public static String pluralize(String word, int count) {
		if (count == 1) {
			return word;
		}
		return word + "s";
	}

	/** Formats the number with English grouping separators, e.g. 12345 as "12,345". */
	public static String format(Number number) {
		return NumberFormat.getInstance(Locale.ENGLISH).format(number);
	}

	/** Formats a ratio as percentage without fraction digits, e.g. 0.256 as "26%". */
	public static String formatAsPercentage(double ratio) {
		return NumberFormat.getPercentInstance(Locale.ENGLISH).format(ratio);
	}

	/** Returns a random alphanumeric string of the given length, using a secure random source. */
	public static String randomString(int length) {
		return RandomStringUtils.secure().nextAlphanumeric(length);
	}

	/**
	 * Returns the name if it is not in the used names, otherwise the name with the smallest suffix
	 * "_1", "_2", ... that gives an unused name.
	 */
	public static String createUniqueName(String name, Collection<String> usedNames) {
		String result = name;
		int counter = 1;
		while (usedNames.contains(result)) {
			result = name + "_" + counter;
			counter++;
		}
		return result;
	}

	/** Returns whether the text can be parsed as {@code int} (an optional minus sign and digits). */
	public static boolean isInteger(@Nullable String text) {
		return text != null && Ints.tryParse(text) != null;
	}

	/** Returns whether the text contains the search string, ignoring case. */
	public static boolean containsIgnoreCase(@Nullable String text, @Nullable String search) {
		return Strings.CI.contains(text, search);
	}

	/** Returns whether the text starts with the prefix, ignoring case. */
	public static boolean startsWithIgnoreCase(@Nullable String text, @Nullable String prefix) {
		return Strings.CI.startsWith(text, prefix);
	}

	/** Returns whether the text ends with the suffix, ignoring case. */
	public static boolean endsWithIgnoreCase(@Nullable String text, @Nullable String suffix) {
		return Strings.CI.endsWith(text, suffix);
	}

	/** Returns whether the text contains at least one of the given strings. False for a null text. */
	public static boolean containsOneOf(@Nullable String text, String... strings) {
		return containsOneOf(text, Arrays.asList(strings));
	}

	/** Returns whether the text contains at least one of the given strings. False for a null text. */
	public static boolean containsOneOf(@Nullable String text, Collection<String> strings) {
		return text != null && strings.stream().anyMatch(text::contains);
	}

	/** Returns whether the text starts with at least one of the given prefixes. */
	public static boolean startsWithOneOf(String text, String... prefixes) {
		return startsWithOneOf(text, Arrays.asList(prefixes));
	}

	/** Returns whether the text starts with at least one of the given prefixes. */
	public static boolean startsWithOneOf(String text, Collection<String> prefixes) {
		return prefixes.stream().anyMatch(text::startsWith);
	}

	/** Returns whether the text ends with at least one of the given suffixes. */
	public static boolean endsWithOneOf(String text, String... suffixes) {
		return Arrays.stream(suffixes).anyMatch(text::endsWith);
	}

	/** Returns whether the text equals one of the given strings. */
	public static boolean equalsOneOf(@Nullable String text, String... strings) {
		return Arrays.asList(strings).contains(text);
	}

	/** Removes the prefix from the text if the text starts with it. */
	public static String stripPrefix(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the prefix (compared ignoring case) from the text if the text starts with it. */
	public static String stripPrefixIgnoreCase(String text, String prefix) {
		if (startsWithIgnoreCase(text, prefix)) {
			return text.substring(prefix.length());
		}
		return text;
	}

	/** Removes the suffix from the text if the text ends with it. */
	public static String stripSuffix(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text.substring(0, text.length() - suffix.length());
		}
		return text;
	}

	/** Removes one occurrence of the given string at the start and one at the end of the text. */
	public static String strip(String text, String toStrip) {
		return stripSuffix(stripPrefix(text, toStrip), toStrip);
	}

	/** Removes all repeated occurrences of the given (non-empty) string at the start and end of the text. */
	public static String stripAll(String text, String toStrip) {
		String result = text;
		while (!result.isEmpty() && result.startsWith(toStrip)) {
			result = result.substring(toStrip.length());
		}
		while (!result.isEmpty() && result.endsWith(toStrip)) {
			result = result.substring(0, result.length() - toStrip.length());
		}
		return result;
	}

	/** Returns the text, with the prefix prepended unless the text already starts with it. */
	public static String ensureStartsWith(String text, String prefix) {
		if (text.startsWith(prefix)) {
			return text;
		}
		return prefix + text;
	}

	/** Returns the text, with the suffix appended unless the text already ends with it. */
	public static String ensureEndsWith(String text, String suffix) {
		if (text.endsWith(suffix)) {
			return text;
		}
		return text + suffix;
	}

	/**
	 * Returns prefix + separator + text, or just the text if the prefix is null or empty. E.g. "Step"
	 * with separator "-" and prefix "git" gives "git-Step".
	 */
	public static String addPrefix(String text, String separator, @Nullable String prefix) {
		if (isEmpty(prefix)) {
			return text;
		}
		return prefix + separator + text;
	}

	/** Returns text + separator + suffix, or just the text if the suffix is null or empty. */
	public static String addSuffix(String text, String separator, @Nullable String suffix) {
		if (isEmpty(suffix)) {
			return text;
		}
		return text + separator + suffix;
	}

	/** Returns prefix + text + suffix. */
	public static String surroundWith(String text, String prefix, String suffix) {
		return prefix + text + suffix;
	}

	/** Returns the text surrounded by single quotes. */
	public static String surroundWithSingleQuotes(String text) {
		return surroundWith(text, "'", "'");
	}

	/** Removes all single quotes from the text. */
	public static String removeSingleQuotes(String text) {
		return text.replace("'", EMPTY_STRING);
	}

	/** Removes all double quotes from the text. */
	public static String removeDoubleQuotes(String text) {
		return text.replace("\"", EMPTY_STRING);
	}

	/** Removes all occurrences of each of the given strings from the text. */
	public static String removeAll(String text, String... stringsToRemove) {
		String result = text;
		for (String toRemove : stringsToRemove) {
			result = result.replace(toRemove, EMPTY_STRING);
		}
		return result;
	}

	/** Removes all whitespace characters from the text. */
	public static String removeWhitespace(String text) {
		return org.apache.commons.lang3.StringUtils.deleteWhitespace(text);
	}

	/** Removes spaces and tabs at the beginning of every line of the text. */
	public static String removeWhitespaceAtBeginningOfLine(String text) {
		return LEADING_WHITESPACE_PATTERN.matcher(text).replaceAll(EMPTY_STRING);
	}

	/**
	 * Returns the text up to and including the first occurrence of the marker. The text is returned
	 * unchanged if it does not contain the marker.
	 */
	public static String removeEverythingAfter(String text, String marker) {
		int index = text.indexOf(marker);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index + marker.length());
	}

	/** Returns the text between the first occurrence of start and the next occurrence of end, or null. */
	public static @Nullable String between(String text, String start, String end) {
		int startIndex = text.indexOf(start);
		if (startIndex < 0) {
			return null;
		}
		int contentStart = startIndex + start.length();
		int endIndex = text.indexOf(end, contentStart);
		if (endIndex < 0) {
			return null;
		}
		return text.substring(contentStart, endIndex);
	}

	/** Returns the text before the first occurrence of the separator, or the whole text if there is none. */
	public static String getFirstPart(String text, String separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the text before the first occurrence of the separator, or the whole text if there is none. */
	public static String getFirstPart(String text, char separator) {
		return getFirstPart(text, String.valueOf(separator));
	}

	/**
	 * Returns the first parts of the text, i.e. the text before the given number-th occurrence of the
	 * separator, or the whole text if it has fewer separators. E.g. "a#b#c" with 2 gives "a#b".
	 */
	public static String getFirstParts(String text, int numberOfParts, char separator) {
		int index = indexOfNthOccurrence(text, separator, numberOfParts);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/** Returns the text after the last occurrence of the separator, or the whole text if there is none. */
	public static String getLastPart(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(index + separator.length());
	}

	/** Returns the text after the last occurrence of the separator, or the whole text if there is none. */
	public static String getLastPart(String text, char separator) {
		return getLastPart(text, String.valueOf(separator));
	}

	/** Returns the text before the last occurrence of the separator, or the whole text if there is none. */
	public static String removeLastPart(String text, char separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return text;
		}
		return text.substring(0, index);
	}

	/**
	 * Splits the text at the first occurrence of the separator into the parts before and after it.
	 * Without separator, the result is the whole text and the empty string.
	 */
	public static Pair<String, String> splitAtFirst(String text, String separator) {
		int index = text.indexOf(separator);
		if (index < 0) {
			return new Pair<>(text, EMPTY_STRING);
		}
		return new Pair<>(text.substring(0, index), text.substring(index + separator.length()));
	}

	/** See {@link #splitAtFirst(String, String)}. */
	public static Pair<String, String> splitAtFirst(String text, char separator) {
		return splitAtFirst(text, String.valueOf(separator));
	}

	/**
	 * Splits the text at the last occurrence of the separator into the parts before and after it.
	 * Without separator, the result is the whole text and the empty string.
	 */
	public static Pair<String, String> splitAtLast(String text, String separator) {
		int index = text.lastIndexOf(separator);
		if (index < 0) {
			return new Pair<>(text, EMPTY_STRING);
		}
		return new Pair<>(text.substring(0, index), text.substring(index + separator.length()));
	}

	/** See {@link #splitAtLast(String, String)}. */
	public static Pair<String, String> splitAtLast(String text, char separator) {
		return splitAtLast(text, String.valueOf(separator));
	}

	/**
	 * Splits the text at the given regular expression (trailing empty parts are dropped, as in
	 * {@link String#split(String)}). A null or empty text gives an empty list.
	 */
	public static List<String> splitToList(@Nullable String text, String regex) {
		if (isEmpty(text)) {
			return new ArrayList<>();
		}
		return new ArrayList<>(Arrays.asList(text.split(regex)));
	}

	/** Splits the text at the separator string, treating it literally (no regex), see commons-lang. */
	public static String[] splitByWholeSeparator(String text, String separator) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator);
	}

	/** Splits the text at the separator string into at most the given number of parts, see commons-lang. */
	public static String[] splitByWholeSeparator(String text, String separator, int maxParts) {
		return org.apache.commons.lang3.StringUtils.splitByWholeSeparator(text, separator, maxParts);
	}

	/**
	 * Splits the text at occurrences of the separator that are not enclosed by the opening and
	 * closing characters (nesting is respected). The separator is dropped, except when it is the
	 * opening character itself: then it starts the next part, so "(a)(b(c))" split at '(' with '('
	 * and ')' gives "", "(a)" and "(b(c))".
	 */
	public static List<String> splitTopLevel(String text, char separator, char open, char close) {
		List<String> result = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (depth == 0 && c == separator) {
				result.add(current.toString());
				current.setLength(0);
				if (c != open) {
					continue;
				}
			}
			if (c == open) {
				depth++;
			} else if (c == close && depth > 0) {
				depth--;
			}
			current.append(c);
		}
		result.add(current.toString());
		return result;
	}

	/** Splits the text into lines at "\r\n", "\r" and "\n". A null text gives an empty array. */
	public static String[] splitLines(@Nullable String text) {
		if (text == null) {
			return new String[0];
		}
		return LINE_BREAK_PATTERN.split(text);
	}

	/** List version of {@link #splitLines(String)}. */
	public static List<String> splitLinesAsList(@Nullable String text) {
		return new ArrayList<>(Arrays.asList(splitLines(text)));
	}

	/** Returns the first line of the text, or null for a null text. */
	public static @Nullable String getFirstLine(@Nullable String text) {
		if (text == null) {
			return null;
		}
		return splitLines(text)[0];
	}

	/** Returns the first given number of lines of the text (without the line break after the last of them). */
	public static String retainHeadLines(String text, int numberOfLines) {
		if (numberOfLines <= 0) {
			return EMPTY_STRING;
		}
		Matcher matcher = LINE_BREAK_PATTERN.matcher(text);
		int lines = 0;
		while (matcher.find()) {
			lines++;
			if (lines == numberOfLines) {
				return text.substring(0, matcher.start());
			}
		}
		return text;
	}

	/**
	 * Counts the lines of the text, i.e. the number of line breaks ("\r\n", "\r" or "\n") plus one.
	 * An empty line after a trailing line break is not counted, so "a\nb\n" and "a\nb" both have two
	 * lines. The empty string has one line.
	 */
	public static int countLines(String text) {
		return countLines(text, false);
	}

	/**
	 * Counts the lines of the text, i.e. the number of line breaks ("\r\n", "\r" or "\n") plus one.
	 * If countTrailingEmptyLine is false, the empty line after a trailing line break is not counted.
	 */
	public static int countLines(String text, boolean countTrailingEmptyLine) {
		int lineBreaks = (int) LINE_BREAK_PATTERN.matcher(text).results().count();
		boolean endsWithLineBreak = text.endsWith("\n") || text.endsWith("\r");
		if (!countTrailingEmptyLine && endsWithLineBreak) {
			return lineBreaks;
		}
		return lineBreaks + 1;
	}

	/**
	 * Prepends the prefix to every line of the text; the first line is only prefixed if
	 * prefixFirstLine is true. Line breaks are kept as they are.
	 */
	public static String prefixLines(String text, String prefix, boolean prefixFirstLine) {
		String result = LINE_BREAK_PATTERN.matcher(text)
				.replaceAll(matchResult -> Matcher.quoteReplacement(matchResult.group() + prefix));
		if (prefixFirstLine) {
			return prefix + result;
		}
		return result;
	}

	/** Replaces all line breaks ("\r\n", "\r" or "\n") with the given replacement. */
	public static String replaceLineBreaks(String text, String replacement) {
		return LINE_BREAK_PATTERN.matcher(text).replaceAll(Matcher.quoteReplacement(replacement));
	}

	/** Replaces all line breaks ("\r\n", "\r" or "\n") with the given character. */
	public static String replaceLineBreaks(String text, char replacement) {
		return replaceLineBreaks(text, String.valueOf(replacement));
	}

	/** Converts all line breaks ("\r\n" and "\r") to "\n". */
	public static String normalizeLineSeparatorsPlatformIndependent(String text) {
		return replaceLineBreaks(text, '\n');
	}

	/** Counts the occurrences of the character in the text. */
	public static int countCharacter(String text, char character) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
			}
		}
		return count;
	}

	/** Returns the index of the n-th (1-based) occurrence of the character, or -1 if there are fewer. */
	public static int indexOfNthOccurrence(String text, char character, int n) {
		int count = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == character) {
				count++;
				if (count == n) {
					return i;
				}
			}
		}
		return -1;
	}

	/** Returns a string consisting of the character repeated the given number of times. */
	public static String fillString(int length, char character) {
		return String.valueOf(character).repeat(Math.max(0, length));
	}

	/** Returns the string repeated the given number of times. */
	public static String repeat(String text, int times) {
		return text.repeat(Math.max(0, times));
	}

	/** Pads the text on the left with the fill character up to the given length. */
	public static String flushRight(String text, int length, char fillCharacter) {
		return org.apache.commons.lang3.StringUtils.leftPad(text, length, fillCharacter);
	}

	/** Returns the reversed text. */
	public static String reverse(String text) {
		return new StringBuilder(text).reverse().toString();
	}

	/** Returns the text with its first character in upper case (rest unchanged). */
	public static String capitalize(String text) {
		return org.apache.commons.lang3.StringUtils.capitalize(text);
	}

	/** Returns the text with its first character in upper case and the rest in lower case, e.g. "WARNING" as "Warning". */
	public static String toFirstUpper(String text) {
		if (text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
	}

	/** Returns at most the first given number of characters of the text. */
	public static String truncate(String text, int maxLength) {
		return org.apache.commons.lang3.StringUtils.truncate(text, maxLength);
	}

	/** Returns at most the first given number of characters of the text. */
	public static String getFirstCharacters(String text, int numberOfCharacters) {
		return truncate(text, numberOfCharacters);
	}

	/**
	 * Truncates the text to at most the given length; if it is cut, the last kept character is
	 * replaced by an ellipsis character ("…").
	 */
	public static String truncateWithEllipsis(String text, int maxLength) {
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - ELLIPSIS.length())) + ELLIPSIS;
	}

	/** Truncates the text to at most the given length; if it is cut, it ends with "...". */
	public static String truncateWithThreeDots(String text, int maxLength) {
		if (text.length() <= maxLength) {
			return text;
		}
		return text.substring(0, Math.max(0, maxLength - THREE_DOTS.length())) + THREE_DOTS;
	}

	/** Returns the longest common suffix of both strings. */
	public static String longestCommonSuffix(String first, String second) {
		int length = 0;
		while (length < first.length() && length < second.length()
				&& first.charAt(first.length() - 1 - length) == second.charAt(second.length() - 1 - length)) {
			length++;
		}
		return first.substring(first.length() - length);
	}

	/** Returns the Levenshtein edit distance of both strings. */
	public static int editDistance(String first, String second) {
		return LevenshteinDistance.getDefaultInstance().apply(first, second);
	}

	/** Replaces all matches of the pattern with the replacement (which may refer to groups). */
	public static String replaceAll(String text, Pattern pattern, String replacement) {
		return pattern.matcher(text).replaceAll(replacement);
	}

	/** Applies all pattern replacements in order, each with {@link #replaceAll(String, Pattern, String)}. */
	public static String applyAllReplacements(String text, PairList<Pattern, String> replacements) {
		String result = text;
		for (int i = 0; i < replacements.size(); i++) {
			result = replaceAll(result, replacements.getFirst(i), replacements.getSecond(i));
		}
		return result;
	}

	/**
	 * Replaces each occurrence of a key of the map with its value, in a single pass (replaced text is
	 * not replaced again).
	 */
	public static String replaceFromMap(String text, Map<String, String> replacements) {
		String[] keys = replacements.keySet().toArray(new String[0]);
		String[] values = Arrays.stream(keys).map(replacements::get).toArray(String[]::new);
		return org.apache.commons.lang3.StringUtils.replaceEach(text, keys, values);
	}

	/**
	 * Escapes the text with the given map from character (sequence) to its escaped form, e.g. "["
	 * to "\[".
	 */
	public static String escapeChars(String text, Map<String, String> escapes) {
		return replaceFromMap(text, escapes);
	}

	/** Reverts {@link #escapeChars(String, Map)} for the same escape map. */
	public static String unescapeChars(String text, Map<String, String> escapes) {
		String[] unescaped = escapes.keySet().toArray(new String[0]);
		String[] escaped = Arrays.stream(unescaped).map(escapes::get).toArray(String[]::new);
		return org.apache.commons.lang3.StringUtils.replaceEach(text, escaped, unescaped);
	}

	/** Escapes the Markdown special characters {@code \ ` * _ { } [ ] ( ) # + - . !} with a backslash. */
	public static String escapeMarkdownChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (MARKDOWN_SPECIAL_CHARACTERS.indexOf(c) >= 0) {
				result.append('\\');
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Reverts {@link #escapeMarkdownChars(String)}. */
	public static String unescapeMarkdownChars(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length() && MARKDOWN_SPECIAL_CHARACTERS.indexOf(text.charAt(i + 1)) >= 0) {
				i++;
				c = text.charAt(i);
			}
			result.append(c);
		}
		return result.toString();
	}
}
