package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Key/value properties of a Polarion object, for instance of an enumeration option.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Properties", propOrder = { "property" })
public class Properties {

	@XmlElement(name = "property")
	protected List<Property> property;

	/** Gets the live list of the {@code property} items; changes to it are marshalled. */
	public List<Property> getProperty() {
		if (property == null) {
			property = new ArrayList<>();
		}
		return property;
	}

}
