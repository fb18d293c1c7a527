// Stand-in for the SAP Java Connector 3 (JCo, not served by any registry): connects to nothing.
package com.sap.conn.jco;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Global settings of the connector. */
public final class JCo {

	/** The global properties, e.g. "jrfc.client_connect_timeout" (in seconds). */
	private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<>();

	private JCo() {
		// static members only
	}

	/** Returns the value of the given global property, or null if it is not set. */
	public static String getProperty(String key) {
		return PROPERTIES.get(key);
	}

	/**
	 * Sets the given global property; it applies to all destinations. A null value unsets the
	 * property.
	 */
	public static void setProperty(String key, String value) {
		if (value == null) {
			PROPERTIES.remove(key);
		} else {
			PROPERTIES.put(key, value);
		}
	}
}
