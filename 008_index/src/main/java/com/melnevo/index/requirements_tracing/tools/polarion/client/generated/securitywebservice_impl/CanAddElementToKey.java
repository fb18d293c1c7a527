package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Verifies whether elements can currently be added to a key.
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
@XmlRootElement(name = "canAddElementToKey")
public class CanAddElementToKey {

    // Marked required, so the schema says the element must be present; JAXB does not check this on
    // unmarshal, and the field stays null if the element is missing. The propOrder keeps uri
    // before key on output.
    @XmlElement(required = true)
    protected String uri;
    // Required like uri. It is written after uri because propOrder lists it second; reordering the
    // fields does not change the XML order, only propOrder does.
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
        // Returns null until set or unmarshalled, with no default.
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
        // Stores the value as given, with no check, so null or empty passes through.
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
        // Returns null when the key element was absent from the XML.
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
        // No validation here, so an empty key is sent as an empty element.
        this.key = value;
    }

}
