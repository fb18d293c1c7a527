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
 *         &lt;element name="getModuleByLocationWithFieldsReturn" type="{http://ws.polarion.com/TrackerWebService-types}module"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModuleByLocationWithFieldsReturn"
})
@XmlRootElement(name = "getModuleByLocationWithFieldsResponse")
public class GetModuleByLocationWithFieldsResponse {

    // The fully qualified name avoids a clash with java.lang.Module. This field is null until set
    // or read from a response.
    @XmlElement(required = true)
    protected com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByLocationWithFieldsReturn;

    /**
     * Gets the value of the getModuleByLocationWithFieldsReturn property.
     * 
     * @return
     *     possible object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getGetModuleByLocationWithFieldsReturn() {
        // May return null. Check before reading fields of the module.
        return getModuleByLocationWithFieldsReturn;
    }

    /**
     * Sets the value of the getModuleByLocationWithFieldsReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public void setGetModuleByLocationWithFieldsReturn(com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module value) {
        // Stores the reference itself.
        this.getModuleByLocationWithFieldsReturn = value;
    }

}
