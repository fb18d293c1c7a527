package com.melnevo.core.findings;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Functionality for handling SAP Code Inspector (SCI) findings descriptions.
 * <p>
 * The user can provide own finding descriptions for SCI findings as HTML files in folders named like the connection
 * config for the respective SAP system, e.g.
 *
 * <pre>
 *    sci-findings-descriptions/
 *      shop-system-1/ # sap system configuration name
 *        AB-CHECK-NAME.html
 *        AC-CHECK-NAME-2#-#123.html
 * </pre>
 *
 * The file names have to be parsable to derive the SCI check IDs. A check id maps to a file name as follows: A file
 * name is: "{checkname}#-#{message-code}.html". Wildcards (*) in message-codes have to be replaced with "!as!", if no
 * message-code is in id, no separator has to be appended (e.g. <code>foo[bar]</code> becomes
 * <code>foo#-#bar.html</code>, <code>foo</code> becomes <code>foo.html</code>).
 */
public record SciCheckId(String checkName, String messageCode) {

	private static final String SEPARATOR_IN_FILENAME = "#-#";
	private static final String ASTERISK_REPLACEMENT = "!as!";

	/**
	 * Extracts check name and message code from an SCI check id. Throws an {@link IllegalArgumentException} if the id
	 * is malformed.
	 */
	public static SciCheckId from(String value) {
		int indexOfLeftBracket = value.indexOf('[');
		int indexOfRightBracket = value.indexOf(']');
		// The empty string falls through to the throw below, because it has no check name.
		if (indexOfLeftBracket < 0 && indexOfRightBracket < 0 && !value.isEmpty()) {
			/* no brackets found, so we don't expect a message code */
			return new SciCheckId(value, "");
		}

		// Rejects a bracket at index 0 (empty check name), a missing left bracket, and anything
		// after the closing bracket, e.g. "a[b]c". Only the first '[' and first ']' are used.
		if (indexOfLeftBracket <= 0 || indexOfRightBracket != value.length() - 1) {
			throw new IllegalArgumentException("Unexpected format of Code Inspector check ID: " + value
					+ ". Expected format is check-name or check-name[message-code]");
		}

		String checkName = value.substring(0, indexOfLeftBracket);
		// Allows an empty message code, e.g. "foo[]" gives messageCode "", which then maps to
		// "foo.html" and loses the brackets on the way back.
		String messageCode = value.substring(indexOfLeftBracket + 1, indexOfRightBracket);
		return new SciCheckId(checkName, messageCode);
	}

	/**
	 * Returns file name that is used for storing the finding description files on disk. An exception is thrown if the
	 * checkId has an unexpected format.
	 */
	public static String deriveFileNameFromCheckId(String checkIdText) throws SciFormatException {
		SciCheckId checkId;
		try {
			checkId = SciCheckId.from(checkIdText);
		} catch (IllegalArgumentException e) {
			throw new SciFormatException(e.getMessage(), e);
		}
		if (checkId.messageCode().isEmpty()) {
			return checkId.checkName() + ".html";
		}
		// Example: "foo[1*]" becomes "foo#-#1!as!.html"; the replacement keeps '*' out of file
		// names.
		return checkId.checkName() + SEPARATOR_IN_FILENAME + checkId.messageCode().replace("*", ASTERISK_REPLACEMENT)
				+ ".html";
	}

	/** Returns SCI check id derived from given filename */
	public static String deriveCheckIdFromFileName(String fileName) throws SciFormatException {
		// Removes every ".html", not only a trailing one.
		String fileNameWithoutExtension = fileName.replace(".html", "");
		String[] parts = StringUtils.splitByWholeSeparator(fileNameWithoutExtension, SEPARATOR_IN_FILENAME);
		// A name without the separator is the check id itself, without brackets.
		if (parts.length == 1 && !parts[0].isEmpty()) {
			return parts[0];
		}
		// More than one separator, or an empty side, is rejected by falling through to the throw.
		if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
			String checkName = parts[0];
			String messageCode = parts[1].replace(ASTERISK_REPLACEMENT, "*");
			return deriveCheckIdFromParts(checkName, messageCode);
		}
		String format = "check-name.html or check-name#-#message-code.html";
		throw new SciFormatException(
				"Unexpected format of file name of SCI check description. Expected format " + format
						+ " but got " + fileName);
	}

	public static String deriveCheckIdFromParts(String checkName, String messageCode) {
		return checkName + "[" + messageCode + "]";
	}

}
