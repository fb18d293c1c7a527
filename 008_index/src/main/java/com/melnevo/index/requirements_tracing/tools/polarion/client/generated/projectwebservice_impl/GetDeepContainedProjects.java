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
 *         <element name="projectGroupURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectGroupURI"})
@XmlRootElement(name = "getDeepContainedProjects")
public class GetDeepContainedProjects {

    // Required, so a null projectGroupURI is left out on marshal and the request no longer matches
    // the schema's single required element.
    @XmlElement(required = true)
    protected String projectGroupURI;

    /**
     * Gets the value of the projectGroupURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getProjectGroupURI() {
        // Returns the stored value unchanged. It is null until set or unmarshalled.
        return projectGroupURI;
    }

    /**
     * Sets the value of the projectGroupURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setProjectGroupURI(String value) {
        // Stores the reference as given. No check for null, empty or format is made before it is
        // sent.
        this.projectGroupURI = value;
    }

}
