package eu.galriro.check.cpp;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses C/C++ integer literals: decimal, octal (leading {@code 0}), hexadecimal ({@code 0x}) and
 * binary ({@code 0b}) literals with optional digit separators ({@code '}) and integer suffixes
 * ({@code u}, {@code l}, {@code ll}, {@code z} and their combinations).
 */
public class CppIntegerLiteralParser {

	/** Pattern of an integer literal; group 1 holds the number without suffix. */
	private static final Pattern INTEGER_LITERAL_PATTERN = Pattern.compile(
			"(0[xX][0-9a-fA-F](?:'?[0-9a-fA-F])*|0[bB][01](?:'?[01])*|[0-9](?:'?[0-9])*)"
					+ "(?:[uU](?:ll|LL|[lLzZ])?|(?:ll|LL|[lLzZ])[uU]?)?");

	/** Constructor. */
	private CppIntegerLiteralParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns whether the text (ignoring surrounding whitespace) is an integer literal. */
	public static boolean isInteger(String text) {
		return INTEGER_LITERAL_PATTERN.matcher(text.trim()).matches();
	}

	/**
	 * Returns the value of the given integer literal.
	 *
	 * @throws NumberFormatException
	 *             if the text is not an integer literal.
	 * @throws ArithmeticException
	 *             if the value does not fit into an int.
	 */
	public static int parse(String text) {
		Matcher matcher = INTEGER_LITERAL_PATTERN.matcher(text.trim());
		if (!matcher.matches()) {
			throw new NumberFormatException("Not a C/C++ integer literal: " + text);
		}
		String number = matcher.group(1).replace("'", "").toLowerCase(Locale.ROOT);
		if (number.startsWith("0x")) {
			return Math.toIntExact(Long.parseLong(number.substring(2), 16));
		}
		if (number.startsWith("0b")) {
			return Math.toIntExact(Long.parseLong(number.substring(2), 2));
		}
		if (number.length() > 1 && number.startsWith("0")) {
			return Math.toIntExact(Long.parseLong(number.substring(1), 8));
		}
		return Math.toIntExact(Long.parseLong(number));
	}
}
