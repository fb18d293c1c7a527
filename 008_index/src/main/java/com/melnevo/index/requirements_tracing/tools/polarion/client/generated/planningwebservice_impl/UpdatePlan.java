package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Carries a single Plan as the update request body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0"
})
@XmlRootElement(name = "updatePlan")
public class UpdatePlan {

    // The Plan is held by reference, so later changes to the caller's object show up when it is
    // marshalled.
    @XmlElement(required = true)
    protected Plan in0;

    /**
     * Gets the value of the in0 property.
     *
     * @return possible object is
     * {@link Plan }
     */
    public Plan getIn0() {
        return in0;
    }

    /**
     * Sets the value of the in0 property.
     *
     * @param value allowed object is
     *              {@link Plan }
     */
    public void setIn0(Plan value) {
        this.in0 = value;
    }

}
