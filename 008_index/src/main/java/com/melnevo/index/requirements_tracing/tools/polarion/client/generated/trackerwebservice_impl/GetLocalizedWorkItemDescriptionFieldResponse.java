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
 *         &lt;element name="getLocalizedWorkItemDescriptionFieldReturn" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLocalizedWorkItemDescriptionFieldReturn"
})
@XmlRootElement(name = "getLocalizedWorkItemDescriptionFieldResponse")
public class GetLocalizedWorkItemDescriptionFieldResponse {

    // Required in the schema, but this field is null when the response lacked the element.
    @XmlElement(required = true)
    protected String getLocalizedWorkItemDescriptionFieldReturn;

    /**
     * Gets the value of the getLocalizedWorkItemDescriptionFieldReturn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetLocalizedWorkItemDescriptionFieldReturn() {
        // May return null. Check before use.
        return getLocalizedWorkItemDescriptionFieldReturn;
    }

    /**
     * Sets the value of the getLocalizedWorkItemDescriptionFieldReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetLocalizedWorkItemDescriptionFieldReturn(String value) {
        // Stored as given. Null is accepted.
        this.getLocalizedWorkItemDescriptionFieldReturn = value;
    }

}
