package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Order on the wire is documentURI, revision, in2.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "documentURI",
    "revision",
    "in2"
})
@XmlRootElement(name = "updateDerivedDocument")
public class UpdateDerivedDocument {

    @XmlElement(required = true)
    protected String documentURI;
    @XmlElement(required = true)
    protected String revision;
    // Primitive boolean: always marshalled and false unless set, unlike the optional-looking
    // string fields.
    protected boolean in2;

    /**
     * Gets the value of the documentURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getDocumentURI() {
        return documentURI;
    }

    /**
     * Sets the value of the documentURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setDocumentURI(String value) {
        this.documentURI = value;
    }

    /**
     * Gets the value of the revision property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets the value of the revision property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setRevision(String value) {
        this.revision = value;
    }

    /**
     * Gets the value of the in2 property.
     *
     */
    public boolean isIn2() {
        return in2;
    }

    /**
     * Sets the value of the in2 property.
     *
     */
    public void setIn2(boolean value) {
        this.in2 = value;
    }

}
