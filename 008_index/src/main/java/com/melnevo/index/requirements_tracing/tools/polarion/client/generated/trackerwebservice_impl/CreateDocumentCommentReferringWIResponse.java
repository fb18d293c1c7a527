/*
 * Response wrapper for createDocumentCommentReferringWI, unmarshalling one string result from its
 * createDocumentCommentReferringWIReturn child.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createDocumentCommentReferringWIReturn"
})
@XmlRootElement(name = "createDocumentCommentReferringWIResponse")
public class CreateDocumentCommentReferringWIResponse {

    // Null if the response omits this element, because JAXB leaves fields it does not find unset.
    @XmlElement(required = true)
    protected String createDocumentCommentReferringWIReturn;

    public String getCreateDocumentCommentReferringWIReturn() {
        return createDocumentCommentReferringWIReturn;
    }

    public void setCreateDocumentCommentReferringWIReturn(String value) {
        this.createDocumentCommentReferringWIReturn = value;
    }

}
