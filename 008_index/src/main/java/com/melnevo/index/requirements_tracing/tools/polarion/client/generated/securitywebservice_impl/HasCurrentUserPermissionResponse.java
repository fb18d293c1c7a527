package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a hasCurrentUserPermissionReturn object.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "hasCurrentUserPermissionReturn"
})
@XmlRootElement(name = "hasCurrentUserPermissionResponse")
public class HasCurrentUserPermissionResponse {

    // Primitive boolean: if the element is absent the result is false, the same as a denial.
    protected boolean hasCurrentUserPermissionReturn;

    /**
     * Gets the value of the hasCurrentUserPermissionReturn property.
     * 
     */
    public boolean isHasCurrentUserPermissionReturn() {
        return hasCurrentUserPermissionReturn;
    }

    /**
     * Sets the value of the hasCurrentUserPermissionReturn property.
     * 
     */
    public void setHasCurrentUserPermissionReturn(boolean value) {
        this.hasCurrentUserPermissionReturn = value;
    }

}
