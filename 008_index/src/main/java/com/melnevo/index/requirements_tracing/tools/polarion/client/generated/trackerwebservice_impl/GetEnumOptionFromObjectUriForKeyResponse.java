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
 *         &lt;element name="getEnumOptionFromObjectUriForKeyReturn" type="{http://ws.polarion.com/TrackerWebService-api}EnumOption"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumOptionFromObjectUriForKeyReturn"})
@XmlRootElement(name = "getEnumOptionFromObjectUriForKeyResponse")
public class GetEnumOptionFromObjectUriForKeyResponse {

    // Null when the response omits the element; the required flag is not checked when reading.
    @XmlElement(required = true)
    protected EnumOption getEnumOptionFromObjectUriForKeyReturn;

    /**
     * Gets the value of the getEnumOptionFromObjectUriForKeyReturn property.
     *
     * @return possible object is
     * {@link EnumOption }
     *
     */
    public EnumOption getGetEnumOptionFromObjectUriForKeyReturn() {
        // Callers should guard against a null EnumOption.
        return getEnumOptionFromObjectUriForKeyReturn;
    }

    /**
     * Sets the value of the getEnumOptionFromObjectUriForKeyReturn property.
     *
     * @param value allowed object is
     *              {@link EnumOption }
     *
     */
    public void setGetEnumOptionFromObjectUriForKeyReturn(EnumOption value) {
        this.getEnumOptionFromObjectUriForKeyReturn = value;
    }

}
