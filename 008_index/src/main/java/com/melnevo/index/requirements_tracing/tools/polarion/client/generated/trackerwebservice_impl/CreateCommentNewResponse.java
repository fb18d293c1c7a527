/*
 * Response wrapper for createCommentNew, returning one createCommentNewReturn string. Unlike the
 * empty createCommentResponse, this variant gives the caller a value back.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createCommentNewReturn"
})
@XmlRootElement(name = "createCommentNewResponse")
public class CreateCommentNewResponse {

    // Stays null if the element is missing from the response, because JAXB leaves fields it does
    // not find unset.
    @XmlElement(required = true)
    protected String createCommentNewReturn;

    public String getCreateCommentNewReturn() {
        return createCommentNewReturn;
    }

    public void setCreateCommentNewReturn(String value) {
        this.createCommentNewReturn = value;
    }

}
