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
 *         <element name="getProjectGroupAtLocationReturn" type="{http://ws.polarion.com/ProjectWebService-types}ProjectGroup"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectGroupAtLocationReturn"})
@XmlRootElement(name = "getProjectGroupAtLocationResponse")
public class GetProjectGroupAtLocationResponse {

    // Required by the schema, yet JAXB does not validate by default, so this stays null when the
    // reply omits the element.
    @XmlElement(required = true)
    protected ProjectGroup getProjectGroupAtLocationReturn;

    /**
     * Gets the value of the getProjectGroupAtLocationReturn property.
     *
     * @return possible object is
     * {@link ProjectGroup }
     */
    public ProjectGroup getGetProjectGroupAtLocationReturn() {
        // Returned as bound with no defaulting. Callers should handle null for a response lacking
        // getProjectGroupAtLocationReturn.
        return getProjectGroupAtLocationReturn;
    }

    /**
     * Sets the value of the getProjectGroupAtLocationReturn property.
     *
     * @param value allowed object is
     *              {@link ProjectGroup }
     */
    public void setGetProjectGroupAtLocationReturn(ProjectGroup value) {
        // Null is accepted. Marshalling then omits the required element, producing output that
        // breaks the schema's exactly-one rule.
        this.getProjectGroupAtLocationReturn = value;
    }

}
