package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="prototypeName" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uri", "prototypeName", "key"})
@XmlRootElement(name = "getEnumOptionFromObjectUriForKey")
public class GetEnumOptionFromObjectUriForKey {

    // All three elements are required and are sent in the order uri, prototypeName, key.
    @XmlElement(required = true)
    protected String uri;
    // The prototypeName is sent as a plain string with no check on its contents.
    @XmlElement(required = true)
    protected String prototypeName;
    // The key is the third element; changing propOrder would reorder it on the wire.
    @XmlElement(required = true)
    protected String key;

    /**
     * Gets the value of the uri property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setUri(String value) {
        this.uri = value;
    }

    /**
     * Gets the value of the prototypeName property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getPrototypeName() {
        return prototypeName;
    }

    /**
     * Sets the value of the prototypeName property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setPrototypeName(String value) {
        this.prototypeName = value;
    }

    /**
     * Gets the value of the key property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setKey(String value) {
        // Stores the value unchanged; a null value is passed on to marshalling.
        this.key = value;
    }

}
