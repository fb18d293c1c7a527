package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Determines location from URI.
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
 *         <element name="uri" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
        "uri"
})
@XmlRootElement(name = "getLocationForURI")
public class GetLocationForURI {

    // The only request element. Required is not checked when the object is built.
    @XmlElement(required = true)
    protected String uri;

    /**
     * Ruft den Wert der uri-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getUri() {
        // Returns null if never set.
        return uri;
    }

    /**
     * Legt den Wert der uri-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setUri(String value) {
        // Stored unchanged, with no URI parsing.
        this.uri = value;
    }

}
