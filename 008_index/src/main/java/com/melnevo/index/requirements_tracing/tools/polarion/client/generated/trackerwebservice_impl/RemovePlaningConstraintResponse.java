/*
 * Is the reply to a constraint removal, holding one boolean read from the
 * removePlaningConstraintReturn element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removePlaningConstraintReturn" })
@XmlRootElement(name = "removePlaningConstraintResponse")
public class RemovePlaningConstraintResponse {

	// This is a primitive boolean, so an absent element reads as false, the same as a false
	// result.
	protected boolean removePlaningConstraintReturn;

	public boolean isRemovePlaningConstraintReturn() {
		return removePlaningConstraintReturn;
	}

	public void setRemovePlaningConstraintReturn(boolean value) {
		this.removePlaningConstraintReturn = value;
	}

}
