/*
 * Is the reply to a category removal, holding one boolean read from the removeCategoryReturn
 * element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeCategoryReturn" })
@XmlRootElement(name = "removeCategoryResponse")
public class RemoveCategoryResponse {

	// This is a primitive boolean, so a missing element reads as false and cannot be told apart
	// from a false result.
	protected boolean removeCategoryReturn;

	public boolean isRemoveCategoryReturn() {
		return removeCategoryReturn;
	}

	public void setRemoveCategoryReturn(boolean value) {
		this.removeCategoryReturn = value;
	}

}
