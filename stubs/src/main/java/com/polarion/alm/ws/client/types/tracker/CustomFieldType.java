// Stand-in for the Polarion ALM web-service client (not served by any registry): connects to nothing.
package com.polarion.alm.ws.client.types.tracker;

import javax.xml.namespace.QName;

/** The definition of a custom field. */
public class CustomFieldType {

	private String id;

	private String name;

	private QName type;

	/** Creates an empty bean, filled through its setters. */
	public CustomFieldType() {
		// filled through the setters
	}

	/** Returns the field ID. */
	public String getId() {
		return id;
	}

	/** Sets the field ID. */
	public void setId(String id) {
		this.id = id;
	}

	/** Returns the field name. */
	public String getName() {
		return name;
	}

	/** Sets the field name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the XML type of the field values. */
	public QName getType() {
		return type;
	}

	/** Sets the XML type of the field values. */
	public void setType(QName type) {
		this.type = type;
	}
}
