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
		propOrder = {"workitemURI"})
@XmlRootElement(name = "getBackLinkedWorkitems")
public class GetBackLinkedWorkitems {

	// Sole request element; required by the schema, but a null value is not rejected until schema
	// validation runs, if it runs at all.
	@XmlElement(required = true)
	protected String workitemURI;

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

}
