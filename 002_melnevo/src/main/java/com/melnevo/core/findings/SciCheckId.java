package com.melnevo.core.findings;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles SCI check IDs, which are used for many purposes and often split into their parts. Using this class allows to
 * handle this in one place.
 */
public record SciCheckId(String checkName, String messageCode, char severity) {

	// Severity value that marks a missing severity
	private static final char NO_SEVERITY = ' ';
	private static final String SEPARATOR_IN_FILENAME = "#-#";
	private static final String ASTERISK_REPLACEMENT = "!as!";

	/** Creates an instance from the SCI check ID string */
	public static SciCheckId from(String value) {
		int indexOfLeftBrace = value.indexOf('[');
		// A '[' at index 0 means an empty check name, which is rejected like a missing brace.
		if (indexOfLeftBrace > 0) {
			String checkName = value.substring(0, indexOfLeftBrace);
			// Uses the first ']' and '(' anywhere in the value, so a check name containing them is
			// split wrongly.
			int indexOfRightBrace = value.indexOf(']');
			if (indexOfRightBrace > -1) {
				String messageCode = value.substring(indexOfLeftBrace + 1, indexOfRightBrace);
				int indexOfLeftParenthesis = value.indexOf('(');
				if (indexOfLeftParenthesis > -1) {
					// The severity is the single character right after the first '('; "chk[M1](E)"
					// gives 'E'. A value ending in '(' makes charAt(0) throw
					// StringIndexOutOfBoundsException rather than IllegalArgumentException.
					char severity = value.substring(indexOfLeftParenthesis + 1).charAt(0);
					return new SciCheckId(checkName, messageCode, severity);
				}
			}
		}
		throw new IllegalArgumentException("Unexpected format of Code Inspector check ID: " + value
				+ ". Expected format is check-name[message-code](severity)");
	}

	/**
	 * Derives the file name of the HTML file describing an SCI finding from the SCI check ID. For a finding with check ID
	 * my-analysis[my-code](Q), this is my-analysis#-#my-code#-#Q.html. Any asterisks (*) in the "my-code" portion are
	 * replaced by "!as!" to ensure valid file names
	 */
	public static String deriveFileNameFromCheckId(String checkIdText) throws SciFormatException {
		SciCheckId checkId = from(checkIdText);
		String fileName =
				checkId.checkName() + SEPARATOR_IN_FILENAME + checkId.messageCode().replace("*", ASTERISK_REPLACEMENT);
		// from() only yields a blank severity for input like "a[b]( )"; that case is rejected here
		// because it cannot form a file name.
		if (checkId.severity() != NO_SEVERITY) {
			return fileName + SEPARATOR_IN_FILENAME + checkId.severity() + ".html";
		}
		throw new SciFormatException(
				"Unexpected format of SCI check ID. Expected format check-name[message-code](severity) but got "
						+ checkIdText);
	}

	/**
	 * Derives the SCI check ID from the file name of an HTML file. The basic form of a file name is
	 * check-name#-#message-code#-#severity.html. Any asterisks (*) within the file name that represent a literal asterisk
	 * in the code are encoded using !as!, so the reverse transformation is performed
	 */
	public static String deriveCheckIdFromFileName(String fileName) throws SciFormatException {
		// Removes every ".html", not just the suffix.
		String fileNameWithoutExtension = fileName.replace(".html", "");
		String[] parts = StringUtils.splitByWholeSeparator(fileNameWithoutExtension, SEPARATOR_IN_FILENAME);
		// Exactly three parts are required, so a check name or message code containing "#-#"
		// cannot round-trip.
		if (parts.length == 3) {
			// Reverses the '*' encoding from deriveFileNameFromCheckId; "a#-#x!as!y#-#Q" gives
			// "a[x*y](Q)".
			String messageCode = parts[1].replace(ASTERISK_REPLACEMENT, "*");
			return deriveCheckIdFromParts(parts[0], messageCode, parts[2]);
		}
		String format = "check-name#-#message-code#-#severity.html";
		throw new SciFormatException("Unexpected format of file name of SCI check description. Expected format " + format
				+ " but got " + fileName);
	}

	/** Derives the SCI check ID from the SCI check name, message code, and severity. */
	public static String deriveCheckIdFromParts(String checkName, String messageCode, String severity) {
		return checkName + "[" + messageCode + "](" + severity + ")";
	}
}
