package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a hasPermissionReturn object.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hasPermissionReturn"
})
@XmlRootElement(name = "hasPermissionResponse")
public class HasPermissionResponse {

    // Primitive boolean: a missing element gives false, the same as a denial.
    protected boolean hasPermissionReturn;

    /**
     * Gets the value of the hasPermissionReturn property.
     * 
     */
    public boolean isHasPermissionReturn() {
        return hasPermissionReturn;
    }

    /**
     * Sets the value of the hasPermissionReturn property.
     * 
     */
    public void setHasPermissionReturn(boolean value) {
        this.hasPermissionReturn = value;
    }

}
