package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Returns the context roles (such as project roles) for a location.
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
        "location"
})
@XmlRootElement(name = "getContextRoles")
public class GetContextRoles {

    // The only request element. Required holds only in the schema; a null stays null and is
    // omitted on marshal.
    @XmlElement(required = true)
    protected String location;

    /**
     * Ruft den Wert der location-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getLocation() {
        // Returns null if never set.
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
        // The location string is stored without checking its format.
        this.location = value;
    }

}
