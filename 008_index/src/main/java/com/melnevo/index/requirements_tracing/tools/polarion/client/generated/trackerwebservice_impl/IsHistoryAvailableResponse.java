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
 *         &lt;element name="isHistoryAvailableReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "isHistoryAvailableReturn"
})
@XmlRootElement(name = "isHistoryAvailableResponse")
public class IsHistoryAvailableResponse {

    // A primitive boolean defaults to false, so a missing element reads as false and cannot be
    // told apart from an explicit false.
    protected boolean isHistoryAvailableReturn;

    /**
     * Gets the value of the isHistoryAvailableReturn property.
     */
    public boolean isIsHistoryAvailableReturn() {
        // The getter name keeps the doubled "is" prefix that JavaBean naming produces from this
        // field name.
        return isHistoryAvailableReturn;
    }

    /**
     * Sets the value of the isHistoryAvailableReturn property.
     */
    public void setIsHistoryAvailableReturn(boolean value) {
        // Plain assignment with no validation.
        this.isHistoryAvailableReturn = value;
    }

}
