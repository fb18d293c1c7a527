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
 *         &lt;element name="getRevisionReturn" type="{http://types.trackerserverservice.service.tracker.polarion.com/}revision"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getRevisionReturn" })
@XmlRootElement(name = "getRevisionResponse")
public class GetRevisionResponse {

	// Unlike the list responses, this single object has no lazy default and stays null when
	// missing.
	@XmlElement(required = true)
	protected Revision getRevisionReturn;

	/**
	 * Gets the value of the getRevisionReturn property.
	 *
	 * @return possible object is {@link Revision }
	 *
	 */
	public Revision getGetRevisionReturn() {
		// Can be null if the response carried no revision element.
		return getRevisionReturn;
	}

	/**
	 * Sets the value of the getRevisionReturn property.
	 *
	 * @param value
	 *            allowed object is {@link Revision }
	 *
	 */
	public void setGetRevisionReturn(Revision value) {
		// Keeps the caller's instance rather than a copy.
		this.getRevisionReturn = value;
	}

}
