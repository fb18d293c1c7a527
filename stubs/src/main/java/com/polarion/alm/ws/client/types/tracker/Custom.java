// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** The value of one custom field of a work item. */
public class Custom {

	private String key;

	private Object value;

	/** Creates an empty bean, filled through its setters. */
	public Custom() {
		// filled through the setters
	}

	/** Returns the ID of the custom field. */
	public String getKey() {
		return key;
	}

	/** Sets the ID of the custom field. */
	public void setKey(String key) {
		this.key = key;
	}

	/** Returns the value, e.g. a String, Calendar, Text or EnumOptionId. */
	public Object getValue() {
		return value;
	}

	/** Sets the value, e.g. a String, Calendar, Text or EnumOptionId. */
	public void setValue(Object value) {
		this.value = value;
	}
}
