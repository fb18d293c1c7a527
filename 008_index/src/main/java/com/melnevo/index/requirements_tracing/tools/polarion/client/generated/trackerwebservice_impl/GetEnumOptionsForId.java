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
 *         &lt;element name="workitemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="enumID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "enumID"})
@XmlRootElement(name = "getEnumOptionsForId")
public class GetEnumOptionsForId {

    // Sent in the order workitemURI, then enumID; the capital ID spelling matches the schema.
    @XmlElement(required = true)
    protected String workitemURI;
    // The enum is named by ID; this request carries no key field.
    @XmlElement(required = true)
    protected String enumID;

    /**
     * Gets the value of the workitemURI property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getWorkitemURI() {
        return workitemURI;
    }

    /**
     * Sets the value of the workitemURI property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setWorkitemURI(String value) {
        this.workitemURI = value;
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
        // Stores the value as given, without any check.
        this.enumID = value;
    }

}
