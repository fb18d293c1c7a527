/*
 * Is the reply to a hyperlink removal, holding one boolean read from the removeHyperlinkReturn
 * element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "removeHyperlinkReturn" })
@XmlRootElement(name = "removeHyperlinkResponse")
public class RemoveHyperlinkResponse {

	// This is a primitive boolean, so an absent element reads as false, like an explicit false
	// result.
	protected boolean removeHyperlinkReturn;

	public boolean isRemoveHyperlinkReturn() {
		return removeHyperlinkReturn;
	}

	public void setRemoveHyperlinkReturn(boolean value) {
		this.removeHyperlinkReturn = value;
	}

}
