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
 *         &lt;element name="getEnumControlKeyForKeyReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumControlKeyForKeyReturn"})
@XmlRootElement(name = "getEnumControlKeyForKeyResponse")
public class GetEnumControlKeyForKeyResponse {

    // A single string result; it stays null if the server omits the element.
    @XmlElement(required = true)
    protected String getEnumControlKeyForKeyReturn;

    /**
     * Gets the value of the getEnumControlKeyForKeyReturn property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getGetEnumControlKeyForKeyReturn() {
        // Check for null before use, as JAXB does not enforce required=true when reading.
        return getEnumControlKeyForKeyReturn;
    }

    /**
     * Sets the value of the getEnumControlKeyForKeyReturn property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setGetEnumControlKeyForKeyReturn(String value) {
        this.getEnumControlKeyForKeyReturn = value;
    }

}
