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
 *         &lt;element name="getModuleByUriWithFieldsReturn" type="{http://ws.polarion.com/TrackerWebService-types}module"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModuleByUriWithFieldsReturn"
})
@XmlRootElement(name = "getModuleByUriWithFieldsResponse")
public class GetModuleByUriWithFieldsResponse {

    // The fully qualified Module name avoids a clash with java.lang.Module. It is null if the
    // element is absent.
    @XmlElement(required = true)
    protected com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByUriWithFieldsReturn;

    /**
     * Gets the value of the getModuleByUriWithFieldsReturn property.
     * 
     * @return
     *     possible object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getGetModuleByUriWithFieldsReturn() {
        // May return null. Callers must check.
        return getModuleByUriWithFieldsReturn;
    }

    /**
     * Sets the value of the getModuleByUriWithFieldsReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public void setGetModuleByUriWithFieldsReturn(com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module value) {
        // Stores the reference itself.
        this.getModuleByUriWithFieldsReturn = value;
    }

}
