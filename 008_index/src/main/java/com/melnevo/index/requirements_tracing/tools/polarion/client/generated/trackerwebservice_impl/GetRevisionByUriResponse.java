package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Revision;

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
 *         &lt;element name="getRevisionByUriReturn" type="{http://types.trackerserverservice.service.tracker.polarion.com/}revision"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getRevisionByUriReturn" })
@XmlRootElement(name = "getRevisionByUriResponse")
public class GetRevisionByUriResponse {

	// Required by the schema, yet the unmarshaller leaves this null if the element is absent, so
	// callers should check for null.
	@XmlElement(required = true)
	protected Revision getRevisionByUriReturn;

	/**
	 * Gets the value of the getRevisionByUriReturn property.
	 *
	 * @return possible object is {@link Revision }
	 *
	 */
	public Revision getGetRevisionByUriReturn() {
		// May return null when the response lacked the element; nothing substitutes a default.
		return getRevisionByUriReturn;
	}

	/**
	 * Sets the value of the getRevisionByUriReturn property.
	 *
	 * @param value
	 *            allowed object is {@link Revision }
	 *
	 */
	public void setGetRevisionByUriReturn(Revision value) {
		// Stores the reference; later changes to that Revision object show up here.
		this.getRevisionByUriReturn = value;
	}

}
