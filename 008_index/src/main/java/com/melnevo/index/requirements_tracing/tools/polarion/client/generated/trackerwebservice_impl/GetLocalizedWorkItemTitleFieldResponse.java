package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="getLocalizedWorkItemTitleFieldReturn" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLocalizedWorkItemTitleFieldReturn"
})
@XmlRootElement(name = "getLocalizedWorkItemTitleFieldResponse")
public class GetLocalizedWorkItemTitleFieldResponse {

    // Required by the schema, yet null if the element was missing.
    @XmlElement(required = true)
    protected String getLocalizedWorkItemTitleFieldReturn;

    /**
     * Gets the value of the getLocalizedWorkItemTitleFieldReturn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetLocalizedWorkItemTitleFieldReturn() {
        // May return null. Callers should check.
        return getLocalizedWorkItemTitleFieldReturn;
    }

    /**
     * Sets the value of the getLocalizedWorkItemTitleFieldReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetLocalizedWorkItemTitleFieldReturn(String value) {
        // Accepts null.
        this.getLocalizedWorkItemTitleFieldReturn = value;
    }

}
