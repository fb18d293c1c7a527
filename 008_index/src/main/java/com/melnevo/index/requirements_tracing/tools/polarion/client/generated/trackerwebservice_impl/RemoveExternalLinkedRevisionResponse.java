/*
 * Is the reply to an external linked-revision removal, holding one boolean from the
 * removeExternalLinkedRevisionReturn element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeExternalLinkedRevisionReturn" })
@XmlRootElement(name = "removeExternalLinkedRevisionResponse")
public class RemoveExternalLinkedRevisionResponse {

	// This is a primitive boolean that defaults to false, so an absent element and a false result
	// look the same to callers.
	protected boolean removeExternalLinkedRevisionReturn;

	public boolean isRemoveExternalLinkedRevisionReturn() {
		return removeExternalLinkedRevisionReturn;
	}

	public void setRemoveExternalLinkedRevisionReturn(boolean value) {
		this.removeExternalLinkedRevisionReturn = value;
	}

}
