package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ProjectGroup;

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
 *         <element name="getProjectGroupReturn" type="{http://ws.polarion.com/ProjectWebService-types}ProjectGroup"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectGroupReturn"})
@XmlRootElement(name = "getProjectGroupResponse")
public class GetProjectGroupResponse {

    // Required in the schema, but not enforced by JAXB on unmarshal, so a missing element leaves
    // this field null.
    @XmlElement(required = true)
    protected ProjectGroup getProjectGroupReturn;

    /**
     * Gets the value of the getProjectGroupReturn property.
     *
     * @return possible object is
     * {@link ProjectGroup }
     */
    public ProjectGroup getGetProjectGroupReturn() {
        // No defaulting is done here, so callers must be prepared for null.
        return getProjectGroupReturn;
    }

    /**
     * Sets the value of the getProjectGroupReturn property.
     *
     * @param value allowed object is
     *              {@link ProjectGroup }
     */
    public void setGetProjectGroupReturn(ProjectGroup value) {
        // Null is accepted. Marshalling then omits the required element, which breaks the schema.
        this.getProjectGroupReturn = value;
    }

}
