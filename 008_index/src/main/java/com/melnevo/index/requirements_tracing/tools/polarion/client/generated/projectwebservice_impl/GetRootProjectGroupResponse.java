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
 *         <element name="getRootProjectGroupReturn" type="{http://ws.polarion.com/ProjectWebService-types}ProjectGroup"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getRootProjectGroupReturn"})
@XmlRootElement(name = "getRootProjectGroupResponse")
public class GetRootProjectGroupResponse {

    // Required in the schema, but JAXB does not validate on unmarshal by default, so a reply
    // without getRootProjectGroupReturn leaves this null.
    @XmlElement(required = true)
    protected ProjectGroup getRootProjectGroupReturn;

    /**
     * Gets the value of the getRootProjectGroupReturn property.
     *
     * @return possible object is
     * {@link ProjectGroup }
     */
    public ProjectGroup getGetRootProjectGroupReturn() {
        // Returned as bound with no defaulting. Callers should handle null when the element was
        // absent.
        return getRootProjectGroupReturn;
    }

    /**
     * Sets the value of the getRootProjectGroupReturn property.
     *
     * @param value allowed object is
     *              {@link ProjectGroup }
     */
    public void setGetRootProjectGroupReturn(ProjectGroup value) {
        // Null is accepted. Marshalling then omits the required element, which breaks the schema's
        // exactly-one rule.
        this.getRootProjectGroupReturn = value;
    }

}
