package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Verifies whether instances can be created for a given prototype within a given project.
 *
 *
 * <p>Java-Klasse fr anonymous complex type.
 *
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="prototype" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="projectId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "prototype",
        "projectId"
})
@XmlRootElement(name = "canCreateInstances")
public class CanCreateInstances {

    // Required in the schema, yet a null here is not rejected when the object is built; JAXB omits
    // a null element on marshal.
    @XmlElement(required = true)
    protected String prototype;
    // Written after prototype because propOrder says so; field order alone would not fix the XML
    // order.
    @XmlElement(required = true)
    protected String projectId;

    /**
     * Ruft den Wert der prototype-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getPrototype() {
        // Returns null until a value is set.
        return prototype;
    }

    /**
     * Legt den Wert der prototype-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setPrototype(String value) {
        // Accepts any string, null included, without checking it.
        this.prototype = value;
    }

    /**
     * Ruft den Wert der projectId-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getProjectId() {
        // Returns null when the projectId element was missing.
        return projectId;
    }

    /**
     * Legt den Wert der projectId-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setProjectId(String value) {
        // Stored as given; there is no trimming or normalization.
        this.projectId = value;
    }

}
