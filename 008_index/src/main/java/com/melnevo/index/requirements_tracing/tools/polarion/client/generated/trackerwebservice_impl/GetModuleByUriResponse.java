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
 *         &lt;element name="getModuleByUriReturn" type="{http://ws.polarion.com/TrackerWebService-types}module"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModuleByUriReturn"
})
@XmlRootElement(name = "getModuleByUriResponse")
public class GetModuleByUriResponse {

    // Fully qualified so it is not confused with java.lang.Module. It is null if the response had
    // no element.
    @XmlElement(required = true)
    protected com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByUriReturn;

    /**
     * Gets the value of the getModuleByUriReturn property.
     * 
     * @return
     *     possible object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getGetModuleByUriReturn() {
        // May return null.
        return getModuleByUriReturn;
    }

    /**
     * Sets the value of the getModuleByUriReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public void setGetModuleByUriReturn(com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module value) {
        // Stores the reference itself.
        this.getModuleByUriReturn = value;
    }

}
