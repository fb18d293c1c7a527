// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types;

/** A key/value property. */
public class Property {

	private String key;

	private String value;

	/** Creates an empty bean, filled through its setters. */
	public Property() {
		// filled through the setters
	}

	/** Creates a bean with the given values. */
	public Property(String key, String value) {
		this.key = key;
		this.value = value;
	}

	/** Returns the key. */
	public String getKey() {
		return key;
	}

	/** Sets the key. */
	public void setKey(String key) {
		this.key = key;
	}

	/** Returns the value. */
	public String getValue() {
		return value;
	}

	/** Sets the value. */
	public void setValue(String value) {
		this.value = value;
	}
}
