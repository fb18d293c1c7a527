/*
 * Is the reply to a linked item removal, holding one boolean read from the removeLinkedItemReturn
 * element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeLinkedItemReturn" })
@XmlRootElement(name = "removeLinkedItemResponse")
public class RemoveLinkedItemResponse {

	// This is a primitive boolean, so a reply without this element gives false rather than null.
	protected boolean removeLinkedItemReturn;

	public boolean isRemoveLinkedItemReturn() {
		return removeLinkedItemReturn;
	}

	public void setRemoveLinkedItemReturn(boolean value) {
		this.removeLinkedItemReturn = value;
	}

}
