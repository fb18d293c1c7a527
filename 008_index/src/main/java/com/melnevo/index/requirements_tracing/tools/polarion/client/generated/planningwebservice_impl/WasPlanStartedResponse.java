/*
 * Holds the single boolean result of the plan-started query, read and written through JAXB field
 * access with a bean-style is/set pair.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "wasPlanStartedReturn"
})
@XmlRootElement(name = "wasPlanStartedResponse")
public class WasPlanStartedResponse {

    // Primitive, so it reads false until it is set or unmarshalled, and it can never be null.
    protected boolean wasPlanStartedReturn;

    /**
     * Gets the value of the wasPlanStartedReturn property.
     */
    public boolean isWasPlanStartedReturn() {
        return wasPlanStartedReturn;
    }

    /**
     * Sets the value of the wasPlanStartedReturn property.
     */
    public void setWasPlanStartedReturn(boolean value) {
        this.wasPlanStartedReturn = value;
    }

}
