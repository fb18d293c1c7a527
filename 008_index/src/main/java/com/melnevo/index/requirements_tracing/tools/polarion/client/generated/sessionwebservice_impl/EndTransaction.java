/*
 * JAXB root element for the endTransaction request, carrying one boolean that propOrder makes its
 * only child element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "rollback" })
@XmlRootElement(name = "endTransaction")
public class EndTransaction {

	// Primitive, so it is false until set and is always written on marshalling, never omitted.
	protected boolean rollback;

	public boolean isRollback() {
		return this.rollback;
	}

	public void setRollback(boolean value) {
		this.rollback = value;
	}
}
