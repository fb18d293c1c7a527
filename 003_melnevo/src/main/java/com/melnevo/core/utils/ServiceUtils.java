package com.melnevo.core.utils;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utilities for services.
 */
public final class ServiceUtils {

	/**
	 * Checks whether the given string is an existing local file/folder or a well-formed URL.
	 */
	public static boolean isValidServerAddress(String address) {
		// An existing local path is accepted before any URL check, whatever its form.
		if (new File(address).exists()) {
			return true;
		}
		// Requires a scheme separator, since parseUri would also accept relative strings without a
		// scheme.
		if (!address.contains("://")) {
			return false;
		}
		try {
			UrlUtils.parseUri(address);
		} catch (URISyntaxException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns an error message if the identifier contains linebreaks, invisible Unicode characters (category C) or if
	 * it is empty. Returns an empty optional if the identifier is valid.
	 */
	public static Optional<String> getErrorMessageForInvalidIdentifiers(String identifierText,
			String identifierDescription) {
		// Shortens the identifier for the message; line breaks are removed so the message stays on
		// one line.
		Function<String, String> truncate = identifier -> "\"" + StringUtils.removeAll(
				StringUtils.truncateWithThreeDots(identifier, 9), "\n") + "\"";
		if (identifierText.contains("\n")) {
			return Optional.of(
					identifierDescription + " " + truncate.apply(identifierText) + " contains linebreaks");
		}
		// \p{C} covers control, format, private-use and unassigned characters; newlines were
		// already reported by the check above.
		if (identifierText.matches(".*\\p{C}.*")) {
			return Optional.of(identifierDescription + " " + truncate.apply(identifierText)
					+ " contains invisible Unicode control characters");
		}

		// Checked last, so an identifier is reported as empty only when it has no other fault.
		if (identifierText.equals("")) {
			return Optional.of(identifierDescription + " is empty");
		}

		return Optional.empty();
	}

	private ServiceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
