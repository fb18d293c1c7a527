package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Baseline;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element updateBaseline carrying one required baseline element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "baseline"
})
@XmlRootElement(name = "updateBaseline")
public class UpdateBaseline {

    // Schema-required but unchecked; a null omits the element entirely.
    @XmlElement(required = true)
    protected Baseline baseline;

    /**
     * Gets the value of the baseline property.
     *
     * @return possible object is
     * {@link Baseline }
     */
    public Baseline getBaseline() {
        return baseline;
    }

    /**
     * Sets the value of the baseline property.
     *
     * @param value allowed object is
     *              {@link Baseline }
     */
    public void setBaseline(Baseline value) {
        this.baseline = value;
    }

}
