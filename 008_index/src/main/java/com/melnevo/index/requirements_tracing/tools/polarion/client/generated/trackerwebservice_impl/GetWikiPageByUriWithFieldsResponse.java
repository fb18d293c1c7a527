package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;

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
 *         &lt;element name="getWikiPageByUriWithFieldsReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}wikiPage"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getWikiPageByUriWithFieldsReturn" })
@XmlRootElement(name = "getWikiPageByUriWithFieldsResponse")
public class GetWikiPageByUriWithFieldsResponse {

	// A null value means the response had no page element; nothing replaces it with a default.
	@XmlElement(required = true)
	protected WikiPage getWikiPageByUriWithFieldsReturn;

	/**
	 * Gets the value of the getWikiPageByUriWithFieldsReturn property.
	 *
	 * @return possible object is {@link WikiPage }
	 *
	 */
	public WikiPage getGetWikiPageByUriWithFieldsReturn() {
		// May return null.
		return getWikiPageByUriWithFieldsReturn;
	}

	/**
	 * Sets the value of the getWikiPageByUriWithFieldsReturn property.
	 *
	 * @param value
	 *            allowed object is {@link WikiPage }
	 *
	 */
	public void setGetWikiPageByUriWithFieldsReturn(WikiPage value) {
		// Stores the caller's instance without copying it.
		this.getWikiPageByUriWithFieldsReturn = value;
	}

}
