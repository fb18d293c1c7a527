/*
 * Holds the request that names a work item by URI and the approvee id to take off it. It is bound
 * to the removeApprovee element, with workitemURI written before approveeId.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workitemURI", "approveeId" })
@XmlRootElement(name = "removeApprovee")
public class RemoveApprovee {

	// Both elements are declared required in the schema, but the setters accept null without any
	// check.
	@XmlElement(required = true)
	protected String workitemURI;
	@XmlElement(required = true)
	protected String approveeId;

	public String getWorkitemURI() {
		return workitemURI;
	}

	public void setWorkitemURI(String value) {
		this.workitemURI = value;
	}

	public String getApproveeId() {
		return approveeId;
	}

	public void setApproveeId(String value) {
		this.approveeId = value;
	}

}
