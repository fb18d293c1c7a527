/*
 * Response wrapper for createDocumentCommentReply, exposing the single string returned in
 * createDocumentCommentReplyReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createDocumentCommentReplyReturn"
})
@XmlRootElement(name = "createDocumentCommentReplyResponse")
public class CreateDocumentCommentReplyResponse {

    // Remains null when the response lacks this element, since JAXB sets only the fields it finds.
    @XmlElement(required = true)
    protected String createDocumentCommentReplyReturn;

    public String getCreateDocumentCommentReplyReturn() {
        return createDocumentCommentReplyReturn;
    }

    public void setCreateDocumentCommentReplyReturn(String value) {
        this.createDocumentCommentReplyReturn = value;
    }

}
