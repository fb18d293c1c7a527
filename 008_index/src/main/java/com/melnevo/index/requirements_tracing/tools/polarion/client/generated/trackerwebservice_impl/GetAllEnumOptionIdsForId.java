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
 *         <element name="enumId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectID", "enumId"})
@XmlRootElement(name = "getAllEnumOptionIdsForId")
public class GetAllEnumOptionIdsForId {

    // The first of two required elements; propOrder puts projectID before enumId on the wire.
    @XmlElement(required = true)
    protected String projectID;
    // The spelling enumId must match the schema element name, because field access maps the field
    // name directly to the element.
    @XmlElement(required = true)
    protected String enumId;

    /**
     * Gets the value of the projectID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProjectID() {
        // Returns null until it is set or unmarshalled, and nothing is defaulted.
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
     * Gets the value of the enumId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getEnumId() {
        return enumId;
    }

    /**
     * Sets the value of the enumId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setEnumId(String value) {
        this.enumId = value;
    }

}
