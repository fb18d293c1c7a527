/*
 * Is the reply to a document reuse, holding a single string read from the reuseDocumentReturn
 * element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "reuseDocumentReturn" })
@XmlRootElement(name = "reuseDocumentResponse")
public class ReuseDocumentResponse {

	// This is declared required, but if the element is absent from the reply the field stays null,
	// so getReuseDocumentReturn can return null.
	@XmlElement(required = true)
	protected String reuseDocumentReturn;

	public String getReuseDocumentReturn() {
		return reuseDocumentReturn;
	}

	public void setReuseDocumentReturn(String value) {
		this.reuseDocumentReturn = value;
	}

}
