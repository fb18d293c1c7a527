/*
 * Holds the request that names a work item by URI and the hyperlink url to take off it. It is
 * bound to the removeHyperlink element, with workitemURI written before url.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "url" })
@XmlRootElement(name = "removeHyperlink")
public class RemoveHyperlink {

	// Both strings are declared required in the schema, but the setters store whatever they get,
	// null included.
	@XmlElement(required = true)
	protected String workitemURI;
	@XmlElement(required = true)
	protected String url;

	public String getWorkitemURI() {
		return workitemURI;
	}

	public void setWorkitemURI(String value) {
		this.workitemURI = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		this.url = value;
	}

}
