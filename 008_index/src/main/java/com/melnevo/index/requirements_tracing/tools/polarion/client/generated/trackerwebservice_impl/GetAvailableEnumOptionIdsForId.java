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
		propOrder = {"workitemURI", "enumID"})
@XmlRootElement(name = "getAvailableEnumOptionIdsForId")
public class GetAvailableEnumOptionIdsForId {

	// Required in the schema, but nothing here enforces it; a null value is simply left out when
	// marshalled unless schema validation is switched on.
	@XmlElement(required = true)
	protected String workitemURI;
	// Marshalled after workitemURI because propOrder fixes the element order, and the request must
	// keep that sequence.
	@XmlElement(required = true)
	protected String enumID;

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
	 * Gets the value of the enumID property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getEnumID() {
		return enumID;
	}

	/**
	 * Sets the value of the enumID property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setEnumID(String value) {
		this.enumID = value;
	}

}
