package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Unlike most responses here, this one carries a string result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "updateTitleHeadingInDocumentReturn"
})
@XmlRootElement(name = "updateTitleHeadingInDocumentResponse")
public class UpdateTitleHeadingInDocumentResponse {

    // Required in the schema, but the unmarshalled value may still be null if the server omits it.
    @XmlElement(required = true)
    protected String updateTitleHeadingInDocumentReturn;

    /**
     * Gets the value of the updateTitleHeadingInDocumentReturn property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUpdateTitleHeadingInDocumentReturn() {
        return updateTitleHeadingInDocumentReturn;
    }

    /**
     * Sets the value of the updateTitleHeadingInDocumentReturn property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUpdateTitleHeadingInDocumentReturn(String value) {
        this.updateTitleHeadingInDocumentReturn = value;
    }

}
