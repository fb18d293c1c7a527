/*
 * Binds the addHyperlinkResponse root element, whose single boolean child JAXB places into
 * addHyperlinkReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addHyperlinkReturn"})
@XmlRootElement(name = "addHyperlinkResponse")
public class AddHyperlinkResponse {

    // As a primitive this reads false by default, so an absent element is reported as false.
    protected boolean addHyperlinkReturn;

    public boolean isAddHyperlinkReturn() {
        return addHyperlinkReturn;
    }

    public void setAddHyperlinkReturn(boolean value) {
        this.addHyperlinkReturn = value;
    }

}
