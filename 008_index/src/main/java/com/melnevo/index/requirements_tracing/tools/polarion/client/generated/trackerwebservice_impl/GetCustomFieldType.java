package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",
		propOrder = {"workitemURI", "key"})
@XmlRootElement(name = "getCustomFieldType")
public class GetCustomFieldType {

	// Sent first, as propOrder fixes; required but not null-checked here.
	@XmlElement(required = true)
	protected String workitemURI;
	// Names the field whose type is being asked for; passed on as it stands.
	@XmlElement(required = true)
	protected String key;

	/**
	 * Gets the value of the workitemURI property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getWorkitemURI() {
		return workitemURI;
	}

	/**
	 * Sets the value of the workitemURI property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setWorkitemURI(String value) {
		this.workitemURI = value;
	}

	/**
	 * Gets the value of the key property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the value of the key property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setKey(String value) {
		this.key = value;
	}

}
