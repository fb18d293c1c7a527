/*
 * Is the reply to an externally linked item removal, holding one boolean from the
 * removeExternallyLinkedItemReturn element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeExternallyLinkedItemReturn" })
@XmlRootElement(name = "removeExternallyLinkedItemResponse")
public class RemoveExternallyLinkedItemResponse {

	// This is a primitive boolean, so if the element is missing from the reply, the value reads as
	// false rather than null.
	protected boolean removeExternallyLinkedItemReturn;

	public boolean isRemoveExternallyLinkedItemReturn() {
		return removeExternallyLinkedItemReturn;
	}

	public void setRemoveExternallyLinkedItemReturn(boolean value) {
		this.removeExternallyLinkedItemReturn = value;
	}

}
