package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Properties;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * An option of a Polarion enumeration with its display name and properties.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnumOption", propOrder = { "id", "name", "properties" })
public class EnumOption {

	protected String id;
	protected String name;
	protected Properties properties;

	/** Gets the {@code id} property. */
	public String getId() {
		return id;
	}

	/** Gets the {@code name} property. */
	public String getName() {
		return name;
	}

	/** Gets the {@code properties} property. */
	public Properties getProperties() {
		return properties;
	}

}
