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
 *         &lt;element name="revisionURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "revisionURI" })
@XmlRootElement(name = "getRevisionByUri")
public class GetRevisionByUri {

	// Marked required, but nothing here rejects null; a null value is still written without
	// complaint.
	@XmlElement(required = true)
	protected String revisionURI;

	/**
	 * Gets the value of the revisionURI property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getRevisionURI() {
		// Returns null until the value has been set or unmarshalled.
		return revisionURI;
	}

	/**
	 * Sets the value of the revisionURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setRevisionURI(String value) {
		// Stores the given string unchanged, with no validation of its form.
		this.revisionURI = value;
	}

}
