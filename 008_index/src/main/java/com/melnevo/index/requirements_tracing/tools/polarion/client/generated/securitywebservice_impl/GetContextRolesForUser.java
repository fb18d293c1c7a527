package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Returns the context roles (such as project roles) of a user for a location.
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
 *         <element name="userId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="location" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
        "userId",
        "location"
})
@XmlRootElement(name = "getContextRolesForUser")
public class GetContextRolesForUser {

    // Required in the schema, not enforced here. propOrder writes it before location.
    @XmlElement(required = true)
    protected String userId;
    // The second element by propOrder; moving the field does not reorder the XML.
    @XmlElement(required = true)
    protected String location;

    /**
     * Ruft den Wert der userId-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getUserId() {
        // Returns null if never set.
        return userId;
    }

    /**
     * Legt den Wert der userId-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setUserId(String value) {
        // Stored as given, null included.
        this.userId = value;
    }

    /**
     * Ruft den Wert der location-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getLocation() {
        // Returns null when the location was absent.
        return location;
    }

    /**
     * Legt den Wert der location-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setLocation(String value) {
        // No validation of the location.
        this.location = value;
    }

}
