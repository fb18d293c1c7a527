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
 *         &lt;element name="getWorkItemsCountReturn" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getWorkItemsCountReturn"
})
@XmlRootElement(name = "getWorkItemsCountResponse")
public class GetWorkItemsCountResponse {

    // A primitive int holds 0 until set, so a response missing this element reads as a count of
    // zero rather than failing; callers cannot tell "no items" from "not sent".
    protected int getWorkItemsCountReturn;

    /**
     * Gets the value of the getWorkItemsCountReturn property.
     */
    public int getGetWorkItemsCountReturn() {
        // Returns the value bound from the response element, or 0 when none was unmarshalled.
        return getWorkItemsCountReturn;
    }

    /**
     * Sets the value of the getWorkItemsCountReturn property.
     */
    public void setGetWorkItemsCountReturn(int value) {
        // Nothing checks the value; negative numbers are stored as given.
        this.getWorkItemsCountReturn = value;
    }

}
