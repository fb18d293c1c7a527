// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** A category (component) of work items. */
public class Category {

	private String name;

	/** Creates an empty bean, filled through its setters. */
	public Category() {
		// filled through the setters
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}
}
