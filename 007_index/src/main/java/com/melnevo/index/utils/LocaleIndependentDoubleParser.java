package com.melnevo.index.utils;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Parses doubles and handles multiple locales.
 */
public class LocaleIndependentDoubleParser {
	/**
	 * Parses a given string to a double value, regardless of the used locale.
	 */
	public static double parseDouble(String value) {
		// We remove any spaces since they will either mess us up or they are not relevant
		value = value.replace(" ", "");

		// Examples: "1,234.5" gives 1234.5, "1.234,5" gives 1234.5, "1,5" gives 1.5, "1.234.567"
		// gives 1234567.
		int commaIndexPosition = value.indexOf(',');
		if (commaIndexPosition == -1) {
			// If there is no comma, we may have multiple dots (in which case we just strip them)
			if (StringUtils.countCharacter(value, '.') > 1) {
				// Several dots can only be grouping, so "1.234.567" becomes 1234567.
				return Double.parseDouble(value.replace(".", ""));
			} else {
				return Double.parseDouble(value);
			}
		}
		// Only the first comma and first dot are compared below.
		int dotIndexPosition = value.indexOf('.');
		if (dotIndexPosition == -1) {
			// If there is no dot, we just use the comma as normal separator 
			// (however, when we see multiple of them, we just strip them for convenience)
			if (StringUtils.countCharacter(value, ',') > 1) {
				// A single comma is read as a decimal mark, so "1,234" gives 1.234, not 1234.
				return Double.parseDouble(value.replace(",", ""));
			} else {
				return Double.parseDouble(value.replace(",", "."));
			}
		}
		// Otherwise, we have both comma and dot. We could have both for different things though.

		if (commaIndexPosition < dotIndexPosition) {
			// In this case the comma is a thousands separator, so we just strip it.
			return Double.parseDouble(value.replace(",", ""));
		}
		// Otherwise the dot is our thousands separator, so we strip that.
		return Double.parseDouble(value.replace(".", "").replace(",", "."));
	}
}
