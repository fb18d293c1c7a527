package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Verifies whether key can be modified.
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
 *         <element name="key" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
        "uri",
        "key"
})
@XmlRootElement(name = "canModifyKey")
public class CanModifyKey {

    // Required in the schema but not enforced here. propOrder writes it before key.
    @XmlElement(required = true)
    protected String uri;
    // The second element by propOrder; moving the field does not change the XML order.
    @XmlElement(required = true)
    protected String key;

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
        // Accepts any value, null included.
        this.uri = value;
    }

    /**
     * Ruft den Wert der key-Eigenschaft ab.
     *
     * @return possible object is
     * {@link String }
     *     
     */
    public String getKey() {
        // Returns null when the key element was absent.
        return key;
    }

    /**
     * Legt den Wert der key-Eigenschaft fest.
     *
     * @param value allowed object is
     *              {@link String }
     *     
     */
    public void setKey(String value) {
        // Stored as given, with no check.
        this.key = value;
    }

}
