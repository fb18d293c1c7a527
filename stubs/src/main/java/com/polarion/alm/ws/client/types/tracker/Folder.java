// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

/** A space, i.e. a folder of documents. */
public class Folder {

	private String name;

	private String title;

	/** Creates an empty bean, filled through its setters. */
	public Folder() {
		// filled through the setters
	}

	/** Returns the name (the ID within the project). */
	public String getName() {
		return name;
	}

	/** Sets the name (the ID within the project). */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the title. */
	public String getTitle() {
		return title;
	}

	/** Sets the title. */
	public void setTitle(String title) {
		this.title = title;
	}
}
