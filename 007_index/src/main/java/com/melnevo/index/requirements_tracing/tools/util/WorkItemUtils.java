package com.melnevo.index.requirements_tracing.tools.util;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * This util class provides some static methods for the work item management connectors
 */
public class WorkItemUtils {

	/**
	 * Calculates the connection String for the Polarion SOAP client.
	 */
	public static String buildPolarionConnectionString(String url) {
		// One trailing slash is removed before the suffix is ensured, so "base/" and "base" both
		// give "base/ws/services". An url that already ends in the suffix is left as it is.
		return StringUtils.ensureEndsWith(StringUtils.stripSuffix(url, "/"), "/ws/services");
	}

	/**
	 * Generates a work item name abbreviation camel case style. It uses the first character of every word as the new
	 * character itself and makes it upper cased.
	 */
	public static String generateWorkItemNameAbbreviation(String workItemTypeName) {
		// Splitting is on single spaces only, so "user story" gives "US". Tabs do not separate
		// words, and an empty name yields an empty abbreviation.
		var words = workItemTypeName.split(" ");
		var abbrevBuilder = new StringBuilder();
		for (String word : words) {
			// consecutive or leading spaces yield empty words without a first letter
			if (word.isBlank()) {
				continue;
			}
			char firstLetterUpperCased = Character.toUpperCase(word.trim().charAt(0));
			abbrevBuilder.append(firstLetterUpperCased);
		}
		return abbrevBuilder.toString();
	}

}
