package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="getOneDayLengthReturn" type="{http://www.w3.org/2001/XMLSchema}long"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getOneDayLengthReturn" })
@XmlRootElement(name = "getOneDayLengthResponse")
public class GetOneDayLengthResponse {

	// A primitive long: if the element is missing the value reads as 0, which cannot be told apart
	// from a real zero.
	protected long getOneDayLengthReturn;

	/**
	 * Gets the value of the getOneDayLengthReturn property.
	 *
	 */
	public long getGetOneDayLengthReturn() {
		// Returns 0 on a fresh instance that was never set or unmarshalled.
		return getOneDayLengthReturn;
	}

	/**
	 * Sets the value of the getOneDayLengthReturn property.
	 *
	 */
	public void setGetOneDayLengthReturn(long value) {
		this.getOneDayLengthReturn = value;
	}

}
