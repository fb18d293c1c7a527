/*
 * Response wrapper for createDocumentComment, unmarshalling one string from the
 * createDocumentCommentReturn child.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createDocumentCommentReturn"
})
@XmlRootElement(name = "createDocumentCommentResponse")
public class CreateDocumentCommentResponse {

    // Null if the element is absent from the response, because JAXB does not assign fields it does
    // not find.
    @XmlElement(required = true)
    protected String createDocumentCommentReturn;

    public String getCreateDocumentCommentReturn() {
        return createDocumentCommentReturn;
    }

    public void setCreateDocumentCommentReturn(String value) {
        this.createDocumentCommentReturn = value;
    }

}
