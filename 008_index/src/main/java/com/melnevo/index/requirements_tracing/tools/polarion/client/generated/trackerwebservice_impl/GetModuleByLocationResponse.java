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
 *         &lt;element name="getModuleByLocationReturn" type="{http://ws.polarion.com/TrackerWebService-types}module"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModuleByLocationReturn"
})
@XmlRootElement(name = "getModuleByLocationResponse")
public class GetModuleByLocationResponse {

    // Uses the fully qualified Module type, which avoids a clash with the java.lang.Module class.
    // It is null if the element is absent.
    @XmlElement(required = true)
    protected com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getModuleByLocationReturn;

    /**
     * Gets the value of the getModuleByLocationReturn property.
     * 
     * @return
     *     possible object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module getGetModuleByLocationReturn() {
        // May return null. The caller must check before use.
        return getModuleByLocationReturn;
    }

    /**
     * Sets the value of the getModuleByLocationReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module }
     *     
     */
    public void setGetModuleByLocationReturn(com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module value) {
        // Stores the reference, so changes to that object show up here.
        this.getModuleByLocationReturn = value;
    }

}
