/*
 * Is the reply to an assignee removal, holding one boolean read from the removeAssigneeReturn
 * element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeAssigneeReturn" })
@XmlRootElement(name = "removeAssigneeResponse")
public class RemoveAssigneeResponse {

	// This is a primitive boolean, so an absent element reads as false, the same as an explicit
	// false.
	protected boolean removeAssigneeReturn;

	public boolean isRemoveAssigneeReturn() {
		return removeAssigneeReturn;
	}

	public void setRemoveAssigneeReturn(boolean value) {
		this.removeAssigneeReturn = value;
	}

}
