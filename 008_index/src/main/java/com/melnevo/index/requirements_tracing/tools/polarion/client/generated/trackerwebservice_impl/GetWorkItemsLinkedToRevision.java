package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="revisionURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "revisionURI"
})
@XmlRootElement(name = "getWorkItemsLinkedToRevision")
public class GetWorkItemsLinkedToRevision {

    // Marked required, so the schema expects the element, yet the field starts null and the setter
    // accepts null; nothing in this class enforces the rule.
    @XmlElement(required = true)
    protected String revisionURI;

    /**
     * Gets the value of the revisionURI property.
     */
    public String getRevisionURI() {
        // May return null if the URI was never set.
        return revisionURI;
    }

    /**
     * Sets the value of the revisionURI property.
     */
    public void setRevisionURI(String value) {
        // Stored as given, with no check for null, empty or malformed URIs.
        this.revisionURI = value;
    }

}
