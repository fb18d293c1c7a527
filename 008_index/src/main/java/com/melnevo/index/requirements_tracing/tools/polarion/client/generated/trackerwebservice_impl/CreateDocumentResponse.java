/*
 * Response wrapper for createDocument, holding the single string sent back in
 * createDocumentReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createDocumentReturn"
})
@XmlRootElement(name = "createDocumentResponse")
public class CreateDocumentResponse {

    // Left null when the response has no such element, since JAXB sets only the fields present.
    @XmlElement(required = true)
    protected String createDocumentReturn;

    public String getCreateDocumentReturn() {
        return createDocumentReturn;
    }

    public void setCreateDocumentReturn(String value) {
        this.createDocumentReturn = value;
    }

}
