/*
 * JAXB root element for the hasSubjectResponse message, mapping its single child element to one
 * boolean through field access.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "hasSubjectReturn" })
@XmlRootElement(name = "hasSubjectResponse")
public class HasSubjectResponse {

	// Primitive, so if the response lacks this child element the unmarshalled object reports false
	// rather than null.
	protected boolean hasSubjectReturn;

	public boolean isHasSubjectReturn() {
		return this.hasSubjectReturn;
	}

	public void setHasSubjectReturn(boolean value) {
		this.hasSubjectReturn = value;
	}
}
