package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The value of one custom field of a work item; the value binds to the class its {@code xsi:type} names, for instance
 * {@link EnumOptionId} or {@code Text}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Custom", propOrder = { "key", "value" })
public class Custom {

	protected String key;
	protected Object value;

	/** Gets the {@code key} property. */
	public String getKey() {
		return key;
	}

	/** Gets the {@code value} property. */
	public Object getValue() {
		return value;
	}

}
