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
 *         &lt;element name="getEnumOptionFromObjectUriForIdReturn" type="{http://ws.polarion.com/TrackerWebService-api}EnumOption"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumOptionFromObjectUriForIdReturn"})
@XmlRootElement(name = "getEnumOptionFromObjectUriForIdResponse")
public class GetEnumOptionFromObjectUriForIdResponse {

    // The returned EnumOption is null if the response lacks the element, even though the schema
    // marks it required.
    @XmlElement(required = true)
    protected EnumOption getEnumOptionFromObjectUriForIdReturn;

    /**
     * Gets the value of the getEnumOptionFromObjectUriForIdReturn property.
     *
     * @return possible object is
     * {@link EnumOption }
     *
     */
    public EnumOption getGetEnumOptionFromObjectUriForIdReturn() {
        // Callers must check for null before reading option fields.
        return getEnumOptionFromObjectUriForIdReturn;
    }

    /**
     * Sets the value of the getEnumOptionFromObjectUriForIdReturn property.
     *
     * @param value allowed object is
     *              {@link EnumOption }
     *
     */
    public void setGetEnumOptionFromObjectUriForIdReturn(EnumOption value) {
        this.getEnumOptionFromObjectUriForIdReturn = value;
    }

}
