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
		propOrder = {"projectID", "typeID"})
@XmlRootElement(name = "getDefinedCustomFieldKeys")
public class GetDefinedCustomFieldKeys {

	// Written before typeID, as propOrder fixes; the capital ID spelling must match the element
	// name.
	@XmlElement(required = true)
	protected String projectID;
	// Required, but not checked here; a null value is simply left out when marshalled.
	@XmlElement(required = true)
	protected String typeID;

	/**
	 * Gets the value of the projectID property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getProjectID() {
		return projectID;
	}

	/**
	 * Sets the value of the projectID property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setProjectID(String value) {
		this.projectID = value;
	}

	/**
	 * Gets the value of the typeID property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getTypeID() {
		return typeID;
	}

	/**
	 * Sets the value of the typeID property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setTypeID(String value) {
		this.typeID = value;
	}

}
