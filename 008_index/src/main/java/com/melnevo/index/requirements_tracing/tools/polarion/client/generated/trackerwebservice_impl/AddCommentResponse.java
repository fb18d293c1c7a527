/*
 * Binds the addCommentResponse root element, whose single string child addCommentReturn JAXB
 * stores for getAddCommentReturn to read.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addCommentReturn"})
@XmlRootElement(name = "addCommentResponse")
public class AddCommentResponse {

    // Unlike the boolean replies, this field is a reference, so it stays null when the element is
    // missing from the reply. Callers should check it before use.
    @XmlElement(required = true)
    protected String addCommentReturn;

    public String getAddCommentReturn() {
        return addCommentReturn;
    }

    public void setAddCommentReturn(String value) {
        this.addCommentReturn = value;
    }

}
