package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * propOrder sends in0 then in1.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0",
    "in1"
})
@XmlRootElement(name = "setResolvedComment")
public class SetResolvedComment {

    @XmlElement(required = true)
    protected String in0;
    // Primitive boolean, so it is always sent and defaults to false when never set; there is no
    // way to omit it.
    protected boolean in1;

    /**
     * Gets the value of the in0 property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getIn0() {
        return in0;
    }

    /**
     * Sets the value of the in0 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIn0(String value) {
        this.in0 = value;
    }

    /**
     * Gets the value of the in1 property.
     *
     */
    public boolean isIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     *
     */
    public void setIn1(boolean value) {
        this.in1 = value;
    }

}
