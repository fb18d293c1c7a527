package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;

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
 *         &lt;element name="getEnumOptionWithKeyReturn" type="{http://ws.polarion.com/TrackerWebService-api}EnumOption"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumOptionWithKeyReturn"})
@XmlRootElement(name = "getEnumOptionWithKeyResponse")
public class GetEnumOptionWithKeyResponse {

    // Holds the option returned by a lookup with a key; it stays null when the response omits it.
    @XmlElement(required = true)
    protected EnumOption getEnumOptionWithKeyReturn;

    /**
     * Gets the value of the getEnumOptionWithKeyReturn property.
     *
     * @return possible object is
     * {@link EnumOption }
     *
     */
    public EnumOption getGetEnumOptionWithKeyReturn() {
        // Callers must handle a null result.
        return getEnumOptionWithKeyReturn;
    }

    /**
     * Sets the value of the getEnumOptionWithKeyReturn property.
     *
     * @param value allowed object is
     *              {@link EnumOption }
     *
     */
    public void setGetEnumOptionWithKeyReturn(EnumOption value) {
        this.getEnumOptionWithKeyReturn = value;
    }

}
