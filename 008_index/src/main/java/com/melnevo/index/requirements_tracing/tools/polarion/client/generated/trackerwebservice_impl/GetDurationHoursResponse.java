package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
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
 *         &lt;element name="getDurationHoursReturn" type="{http://www.w3.org/2001/XMLSchema}float"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDurationHoursReturn"})
@XmlRootElement(name = "getDurationHoursResponse")
public class GetDurationHoursResponse {

    // A primitive float defaults to 0 when the element is absent, so a missing value cannot be
    // told apart from a real zero.
    protected float getDurationHoursReturn;

    /**
     * Gets the value of the getDurationHoursReturn property.
     *
     */
    public float getGetDurationHoursReturn() {
        return getDurationHoursReturn;
    }

    /**
     * Sets the value of the getDurationHoursReturn property.
     *
     */
    public void setGetDurationHoursReturn(float value) {
        // Rounding to float precision applies to any value stored here.
        this.getDurationHoursReturn = value;
    }

}
