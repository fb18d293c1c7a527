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
 *         &lt;element name="getEnumControlKeyForIdReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumControlKeyForIdReturn"})
@XmlRootElement(name = "getEnumControlKeyForIdResponse")
public class GetEnumControlKeyForIdResponse {

    // The key comes back as a single string and is null if the element is missing from the
    // response.
    @XmlElement(required = true)
    protected String getEnumControlKeyForIdReturn;

    /**
     * Gets the value of the getEnumControlKeyForIdReturn property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getGetEnumControlKeyForIdReturn() {
        // Callers should handle a null result when the response lacked the element.
        return getEnumControlKeyForIdReturn;
    }

    /**
     * Sets the value of the getEnumControlKeyForIdReturn property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setGetEnumControlKeyForIdReturn(String value) {
        this.getEnumControlKeyForIdReturn = value;
    }

}
