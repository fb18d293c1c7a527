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
 *         &lt;element name="getEnumOptionWithEnumIdReturn" type="{http://ws.polarion.com/TrackerWebService-api}EnumOption"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getEnumOptionWithEnumIdReturn"})
@XmlRootElement(name = "getEnumOptionWithEnumIdResponse")
public class GetEnumOptionWithEnumIdResponse {

    // A single EnumOption result that is null if the element is absent.
    @XmlElement(required = true)
    protected EnumOption getEnumOptionWithEnumIdReturn;

    /**
     * Gets the value of the getEnumOptionWithEnumIdReturn property.
     *
     * @return possible object is
     * {@link EnumOption }
     *
     */
    public EnumOption getGetEnumOptionWithEnumIdReturn() {
        // Check for null before use.
        return getEnumOptionWithEnumIdReturn;
    }

    /**
     * Sets the value of the getEnumOptionWithEnumIdReturn property.
     *
     * @param value allowed object is
     *              {@link EnumOption }
     *
     */
    public void setGetEnumOptionWithEnumIdReturn(EnumOption value) {
        this.getEnumOptionWithEnumIdReturn = value;
    }

}
