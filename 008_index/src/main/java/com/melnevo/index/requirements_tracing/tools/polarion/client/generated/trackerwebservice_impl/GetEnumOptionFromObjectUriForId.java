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
 *         &lt;element name="enumId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"uri", "enumId"})
@XmlRootElement(name = "getEnumOptionFromObjectUriForId")
public class GetEnumOptionFromObjectUriForId {

    // The uri comes first on the wire, followed by enumId, as set by propOrder.
    @XmlElement(required = true)
    protected String uri;
    // Lowercase Id here, as the schema spells it; renaming the field would change the element
    // name.
    @XmlElement(required = true)
    protected String enumId;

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
     * Gets the value of the enumId property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getEnumId() {
        return enumId;
    }

    /**
     * Sets the value of the enumId property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setEnumId(String value) {
        // Stores the value without any check.
        this.enumId = value;
    }

}
