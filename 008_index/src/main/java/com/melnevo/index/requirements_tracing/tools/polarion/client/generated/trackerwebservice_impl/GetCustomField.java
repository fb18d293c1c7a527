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
@XmlRootElement(name = "getCustomField")
public class GetCustomField {

	// Sent before key, as propOrder fixes; a null value is left out and not caught here.
	@XmlElement(required = true)
	protected String workitemURI;
	// Passed on unchecked; the reply may hold no field for an unknown key.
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
