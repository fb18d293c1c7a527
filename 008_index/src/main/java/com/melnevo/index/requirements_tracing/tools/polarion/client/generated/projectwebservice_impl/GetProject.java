package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="projectID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectID"})
@XmlRootElement(name = "getProject")
public class GetProject {

    // Required, so a null projectID produces no element, and the service receives a request that
    // breaks the schema.
    @XmlElement(required = true)
    protected String projectID;

    /**
     * Gets the value of the projectID property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProjectID() {
        // Returns the stored value unchanged. It is null until set or unmarshalled.
        return projectID;
    }

    /**
     * Sets the value of the projectID property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProjectID(String value) {
        // Stores the reference as given. No null, empty or format check happens before
        // marshalling.
        this.projectID = value;
    }

}
