// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.planning;

/** A plan (e.g. a release or iteration). */
public class Plan {

	private String uri;

	private String name;

	/** Creates an empty bean, filled through its setters. */
	public Plan() {
		// filled through the setters
	}

	/** Returns the URI of the plan. */
	public String getUri() {
		return uri;
	}

	/** Sets the URI of the plan. */
	public void setUri(String uri) {
		this.uri = uri;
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
