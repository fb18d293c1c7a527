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
 *         <element name="getProjectByURIReturn" type="{http://ws.polarion.com/ProjectWebService-types}Project"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectByURIReturn"})
@XmlRootElement(name = "getProjectByURIResponse")
public class GetProjectByURIResponse {

    // Required in the schema, but JAXB does not enforce that on unmarshal, so a reply missing the
    // element leaves this null.
    @XmlElement(required = true)
    protected Project getProjectByURIReturn;

    /**
     * Gets the value of the getProjectByURIReturn property.
     *
     * @return possible object is
     * {@link Project }
     */
    public Project getGetProjectByURIReturn() {
        // No defaulting is done here, so callers must treat null as a possible result.
        return getProjectByURIReturn;
    }

    /**
     * Sets the value of the getProjectByURIReturn property.
     *
     * @param value allowed object is
     *              {@link Project }
     */
    public void setGetProjectByURIReturn(Project value) {
        // Null is accepted. Marshalling then omits the required element, which breaks the schema.
        this.getProjectByURIReturn = value;
    }

}
