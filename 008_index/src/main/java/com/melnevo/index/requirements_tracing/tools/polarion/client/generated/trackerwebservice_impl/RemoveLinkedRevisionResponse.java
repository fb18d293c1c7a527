/*
 * Is the reply to a linked revision removal, holding one boolean read from the
 * removeLinkedRevisionReturn element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeLinkedRevisionReturn" })
@XmlRootElement(name = "removeLinkedRevisionResponse")
public class RemoveLinkedRevisionResponse {

	// This is a primitive boolean defaulting to false, so a missing element cannot be
	// distinguished from a false result.
	protected boolean removeLinkedRevisionReturn;

	public boolean isRemoveLinkedRevisionReturn() {
		return removeLinkedRevisionReturn;
	}

	public void setRemoveLinkedRevisionReturn(boolean value) {
		this.removeLinkedRevisionReturn = value;
	}

}
