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
 *         &lt;element name="getWikiPageByUriReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}wikiPage"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getWikiPageByUriReturn" })
@XmlRootElement(name = "getWikiPageByUriResponse")
public class GetWikiPageByUriResponse {

	// A single object with no default; it is null when the response has no page element.
	@XmlElement(required = true)
	protected WikiPage getWikiPageByUriReturn;

	/**
	 * Gets the value of the getWikiPageByUriReturn property.
	 *
	 * @return possible object is {@link WikiPage }
	 *
	 */
	public WikiPage getGetWikiPageByUriReturn() {
		// May return null; callers must handle a missing page.
		return getWikiPageByUriReturn;
	}

	/**
	 * Sets the value of the getWikiPageByUriReturn property.
	 *
	 * @param value
	 *            allowed object is {@link WikiPage }
	 *
	 */
	public void setGetWikiPageByUriReturn(WikiPage value) {
		// Keeps the reference; it is not copied.
		this.getWikiPageByUriReturn = value;
	}

}
