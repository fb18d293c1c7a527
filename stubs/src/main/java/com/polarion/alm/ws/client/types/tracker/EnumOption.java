// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.Property;

/** One option of an enumeration, e.g. a work item type. */
public class EnumOption {

	private String id;

	private String name;

	private Property[] properties;

	/** Creates an empty bean, filled through its setters. */
	public EnumOption() {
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

	/** Returns the display name. */
	public String getName() {
		return name;
	}

	/** Sets the display name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the further properties, e.g. "oppositeName" of a link role. */
	public Property[] getProperties() {
		return properties;
	}

	/** Sets the further properties, e.g. "oppositeName" of a link role. */
	public void setProperties(Property[] properties) {
		this.properties = properties;
	}
}
