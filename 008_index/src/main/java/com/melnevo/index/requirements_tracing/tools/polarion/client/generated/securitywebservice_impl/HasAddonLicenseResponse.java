package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a hasAddonLicenseReturn object.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hasAddonLicenseReturn"
})
@XmlRootElement(name = "hasAddonLicenseResponse")
public class HasAddonLicenseResponse {

    // A primitive boolean, so a missing element reads as false and cannot be told apart from an
    // explicit false.
    protected boolean hasAddonLicenseReturn;

    /**
     * Gets the value of the hasAddonLicenseReturn property.
     * 
     */
    public boolean isHasAddonLicenseReturn() {
        return hasAddonLicenseReturn;
    }

    /**
     * Sets the value of the hasAddonLicenseReturn property.
     * 
     */
    public void setHasAddonLicenseReturn(boolean value) {
        this.hasAddonLicenseReturn = value;
    }

}
