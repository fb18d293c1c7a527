package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a Polarion add-on ID String data.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "addonId"
})
@XmlRootElement(name = "hasAddonLicense")
public class HasAddonLicense {

    // Required only in the schema; a null addonId is dropped from the request rather than causing
    // an error.
    @XmlElement(required = true)
    protected String addonId;

    /**
     * Gets the value of the addonId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddonId() {
        return addonId;
    }

    /**
     * Sets the value of the addonId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddonId(String value) {
        this.addonId = value;
    }

}
