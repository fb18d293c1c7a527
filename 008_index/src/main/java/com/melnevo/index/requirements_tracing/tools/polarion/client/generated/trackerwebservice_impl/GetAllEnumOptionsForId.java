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
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="projectID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="enumID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectID", "enumID"})
@XmlRootElement(name = "getAllEnumOptionsForId")
public class GetAllEnumOptionsForId {

    // projectID is written before enumID, following the propOrder.
    @XmlElement(required = true)
    protected String projectID;
    // Capitalized enumID, unlike enumId in GetAllEnumOptionIdsForId; the field name decides the
    // element name, so the two must not be unified.
    @XmlElement(required = true)
    protected String enumID;

    /**
     * Gets the value of the projectID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProjectID() {
        // Null until set, because the required flag is not checked on access.
        return projectID;
    }

    /**
     * Sets the value of the projectID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProjectID(String value) {
        this.projectID = value;
    }

    /**
     * Gets the value of the enumID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEnumID() {
        return enumID;
    }

    /**
     * Sets the value of the enumID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEnumID(String value) {
        this.enumID = value;
    }

}
