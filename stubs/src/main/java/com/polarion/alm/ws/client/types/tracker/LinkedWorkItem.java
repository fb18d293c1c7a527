// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** A link from a work item to another. */
public class LinkedWorkItem {

	private EnumOptionId role;

	private String workItemURI;

	/** Creates an empty bean, filled through its setters. */
	public LinkedWorkItem() {
		// filled through the setters
	}

	/** Returns the link role. */
	public EnumOptionId getRole() {
		return role;
	}

	/** Sets the link role. */
	public void setRole(EnumOptionId role) {
		this.role = role;
	}

	/** Returns the URI of the linked work item. */
	public String getWorkItemURI() {
		return workItemURI;
	}

	/** Sets the URI of the linked work item. */
	public void setWorkItemURI(String workItemURI) {
		this.workItemURI = workItemURI;
	}
}
