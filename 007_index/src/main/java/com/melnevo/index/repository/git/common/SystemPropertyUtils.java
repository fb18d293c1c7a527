package com.melnevo.index.repository.git.common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers for reading numeric system properties with a fallback.
 */
public class SystemPropertyUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private SystemPropertyUtils() {
		// Hide constructor as this is a util class
	}

	/**
	 * Returns the specified system property as a long value.
	 *
	 * @param propertyKey  the property key
	 * @param defaultValue the return value for unparsable or non-existent properties
	 */
	public static long getSystemPropertyAsLong(String propertyKey, long defaultValue) {
		String propertyValue = System.getProperty(propertyKey);
		if (propertyValue == null) {
			return defaultValue;
		}
		try {
			// An empty or non-numeric value such as "12s" or "" is logged and replaced by the
			// default, so a bad setting never fails the caller.
			return Long.parseLong(propertyValue);
		} catch (NumberFormatException e) {
			LOGGER.error(
					"System property '{}' was set to '{}' which could not be parsed as long. Falling back to default value '{}'",
					propertyKey, propertyValue, defaultValue);
			return defaultValue;
		}
	}
}
