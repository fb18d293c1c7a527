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
 *         &lt;element name="projectID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="enumID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectID", "enumID"})
@XmlRootElement(name = "getEnumControlKeyForId")
public class GetEnumControlKeyForId {

    // Both elements are required by the schema and are sent in the order projectID, then enumID.
    @XmlElement(required = true)
    protected String projectID;
    // The capital ID spelling must match the schema; it differs from enumId in
    // GetEnumOptionFromObjectUriForId.
    @XmlElement(required = true)
    protected String enumID;

    /**
     * Gets the value of the projectID property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getProjectID() {
        return projectID;
    }

    /**
     * Sets the value of the projectID property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setProjectID(String value) {
        // Stores the value as given; validation is left to the server.
        this.projectID = value;
    }

    /**
     * Gets the value of the enumID property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEnumID() {
        return enumID;
    }

    /**
     * Sets the value of the enumID property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setEnumID(String value) {
        this.enumID = value;
    }

}
