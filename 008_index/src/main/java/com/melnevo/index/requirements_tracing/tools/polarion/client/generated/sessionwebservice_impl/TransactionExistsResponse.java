/*
 * JAXB root element for the transactionExistsResponse message, mapping its one child element to a
 * boolean via direct field access.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.sessionwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "transactionExistsReturn" })
@XmlRootElement(name = "transactionExistsResponse")
public class TransactionExistsResponse {

	// Primitive, so an absent child element leaves it false; a caller cannot tell that apart from
	// an explicit false reply.
	protected boolean transactionExistsReturn;

	public boolean isTransactionExistsReturn() {
		return this.transactionExistsReturn;
	}

	public void setTransactionExistsReturn(boolean value) {
		this.transactionExistsReturn = value;
	}
}
