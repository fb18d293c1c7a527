package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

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
 *         &lt;element name="id" type="{http://ws.polarion.com/TrackerWebService-api}EnumOptionId"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "enumID", "id"})
@XmlRootElement(name = "getEnumOptionWithEnumId")
public class GetEnumOptionWithEnumId {

    // The order is workitemURI, enumID, id; the id is a structured EnumOptionId, not a string.
    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String enumID;
    // The EnumOptionId object is stored by reference, so later changes to it affect this request.
    @XmlElement(required = true)
    protected EnumOptionId id;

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
        this.enumID = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     * {@link EnumOptionId }
     *
     */
    public EnumOptionId getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link EnumOptionId }
     *
     */
    public void setId(EnumOptionId value) {
        // No copy is made of the given EnumOptionId.
        this.id = value;
    }

}
