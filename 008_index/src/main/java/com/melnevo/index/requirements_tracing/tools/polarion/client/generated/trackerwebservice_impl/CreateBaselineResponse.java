/*
 * Response wrapper for createBaseline that unmarshals a single Baseline object from the
 * createBaselineReturn child, bound through the field.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createBaselineReturn"
})
@XmlRootElement(name = "createBaselineResponse")
public class CreateBaselineResponse {

    // Holds the Baseline instance built by JAXB during unmarshalling. The getter hands out that
    // same instance, not a copy, so edits through it change this response.
    @XmlElement(required = true)
    protected Baseline createBaselineReturn;

    public Baseline getCreateBaselineReturn() {
        return createBaselineReturn;
    }

    public void setCreateBaselineReturn(Baseline value) {
        this.createBaselineReturn = value;
    }

}
