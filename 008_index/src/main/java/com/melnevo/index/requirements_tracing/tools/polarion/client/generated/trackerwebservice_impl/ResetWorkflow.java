/*
 * Holds the request carrying only the URI of the object whose workflow is to be reset, bound to
 * the resetWorkflow element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "workflowObjectURI" })
@XmlRootElement(name = "resetWorkflow")
public class ResetWorkflow {

	// This is declared required in the schema, yet the setter accepts null; this single string is
	// the whole request.
	@XmlElement(required = true)
	protected String workflowObjectURI;

	public String getWorkflowObjectURI() {
		return workflowObjectURI;
	}

	public void setWorkflowObjectURI(String value) {
		this.workflowObjectURI = value;
	}

}
