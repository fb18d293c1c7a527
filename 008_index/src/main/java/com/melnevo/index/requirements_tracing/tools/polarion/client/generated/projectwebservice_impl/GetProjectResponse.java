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
 *         <element name="getProjectReturn" type="{http://ws.polarion.com/ProjectWebService-types}Project"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectReturn"})
@XmlRootElement(name = "getProjectResponse")
public class GetProjectResponse {

    // Required by the schema, yet JAXB does not enforce that on unmarshal, so this can be null.
    @XmlElement(required = true)
    protected Project getProjectReturn;

    /**
     * Gets the value of the getProjectReturn property.
     *
     * @return possible object is
     * {@link Project }
     */
    public Project getGetProjectReturn() {
        // Returned as bound. Callers must check for null when the reply lacked the element.
        return getProjectReturn;
    }

    /**
     * Sets the value of the getProjectReturn property.
     *
     * @param value allowed object is
     *              {@link Project }
     */
    public void setGetProjectReturn(Project value) {
        // Null is accepted, but the marshalled output then omits the required element.
        this.getProjectReturn = value;
    }

}
