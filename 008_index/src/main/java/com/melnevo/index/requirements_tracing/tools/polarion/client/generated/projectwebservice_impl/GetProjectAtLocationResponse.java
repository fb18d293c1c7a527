package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.Project;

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
 *         <element name="getProjectAtLocationReturn" type="{http://ws.polarion.com/ProjectWebService-types}Project"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectAtLocationReturn"})
@XmlRootElement(name = "getProjectAtLocationResponse")
public class GetProjectAtLocationResponse {

    // Required by the schema, but JAXB does not validate by default, so this can be null if the
    // response omitted the element.
    @XmlElement(required = true)
    protected Project getProjectAtLocationReturn;

    /**
     * Gets the value of the getProjectAtLocationReturn property.
     *
     * @return possible object is
     * {@link Project }
     */
    public Project getGetProjectAtLocationReturn() {
        // Returns the field as bound with no defaulting. Callers should check for null when the
        // reply lacked the element.
        return getProjectAtLocationReturn;
    }

    /**
     * Sets the value of the getProjectAtLocationReturn property.
     *
     * @param value allowed object is
     *              {@link Project }
     */
    public void setGetProjectAtLocationReturn(Project value) {
        // Accepts null. A null value leaves the required element out when marshalled, which breaks
        // the schema.
        this.getProjectAtLocationReturn = value;
    }

}
