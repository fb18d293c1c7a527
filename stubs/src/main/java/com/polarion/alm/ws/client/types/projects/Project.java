// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.projects;

/** A project. */
public class Project {

	private boolean unresolvable;

	/** Creates an empty bean, filled through its setters. */
	public Project() {
		// filled through the setters
	}

	/** Returns whether the project could not be found or read. */
	public boolean isUnresolvable() {
		return unresolvable;
	}

	/** Sets whether the project could not be found or read. */
	public void setUnresolvable(boolean unresolvable) {
		this.unresolvable = unresolvable;
	}
}
