package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One key/value property of {@link Properties}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Property", propOrder = { "key", "value" })
public class Property {

	protected String key;
	protected String value;

	/** Gets the {@code key} property. */
	public String getKey() {
		return key;
	}

	/** Gets the {@code value} property. */
	public String getValue() {
		return value;
	}

}
