package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="workitemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI" })
@XmlRootElement(name = "getUnavailableActions")
public class GetUnavailableActions {

	// The element name is workitemURI, not workItemURI; it must match the schema exactly for the
	// request to bind.
	@XmlElement(required = true)
	protected String workitemURI;

	/**
	 * Gets the value of the workitemURI property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getWorkitemURI() {
		// Null until set.
		return workitemURI;
	}

	/**
	 * Sets the value of the workitemURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setWorkitemURI(String value) {
		// No validation; null or empty values pass through unchanged.
		this.workitemURI = value;
	}

}
