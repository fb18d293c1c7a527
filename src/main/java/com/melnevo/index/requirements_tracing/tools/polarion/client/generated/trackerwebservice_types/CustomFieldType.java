package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.namespace.QName;

/**
 * The definition of a custom field of a work item type: its ID, name and schema type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomFieldType", propOrder = { "id", "name", "type" })
public class CustomFieldType {

	protected String id;
	protected String name;
	protected QName type;

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

	/** Gets the {@code name} property. */
	public String getName() {
		return name;
	}

	/** Gets the {@code type} property. */
	public QName getType() {
		return type;
	}

}
