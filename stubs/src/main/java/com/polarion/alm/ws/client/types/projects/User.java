// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.projects;

/** A user. */
public class User {

	private String id;

	/** Creates an empty bean, filled through its setters. */
	public User() {
		// filled through the setters
	}

	/** Returns the user ID. */
	public String getId() {
		return id;
	}

	/** Sets the user ID. */
	public void setId(String id) {
		this.id = id;
	}
}
