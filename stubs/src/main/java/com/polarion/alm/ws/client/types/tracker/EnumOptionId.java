// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** Refers to one option of an enumeration by its ID. */
public class EnumOptionId {

	private String id;

	/** Creates an empty bean, filled through its setters. */
	public EnumOptionId() {
		// filled through the setters
	}

	/** Returns the option ID. */
	public String getId() {
		return id;
	}

	/** Sets the option ID. */
	public void setId(String id) {
		this.id = id;
	}
}
