package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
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
 *         <element name="getLocationForURIReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
        "getLocationForURIReturn"
})
@XmlRootElement(name = "getLocationForURIResponse")
public class GetLocationForURIResponse {

    // Marked required, but unlike the boolean responses it is a reference type, so an absent
    // element leaves null here and not a default value.
    @XmlElement(required = true)
    protected String getLocationForURIReturn;

    /**
     * Ruft den Wert der getLocationForURIReturn-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getGetLocationForURIReturn() {
        // May return null when the server sent no element; callers must handle that.
        return getLocationForURIReturn;
    }

    /**
     * Legt den Wert der getLocationForURIReturn-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setGetLocationForURIReturn(String value) {
        // Plain assignment, null allowed.
        this.getLocationForURIReturn = value;
    }

}
