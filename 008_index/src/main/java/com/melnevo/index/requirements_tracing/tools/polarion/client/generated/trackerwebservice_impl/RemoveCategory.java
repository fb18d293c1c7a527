/*
 * Holds the request that names a work item by URI and the category id to take off it. It is bound
 * to the removeCategory element, with workitemURI written before categoryId.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "categoryId" })
@XmlRootElement(name = "removeCategory")
public class RemoveCategory {

	// Both elements are declared required in the schema, yet neither setter rejects null.
	@XmlElement(required = true)
	protected String workitemURI;
	@XmlElement(required = true)
	protected String categoryId;

	public String getWorkitemURI() {
		return workitemURI;
	}

	public void setWorkitemURI(String value) {
		this.workitemURI = value;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String value) {
		this.categoryId = value;
	}

}
