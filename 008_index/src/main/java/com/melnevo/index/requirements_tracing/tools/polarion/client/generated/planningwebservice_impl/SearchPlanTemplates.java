package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The propOrder fixes the wire order as in0, in1, in2. Renaming or reordering these fields changes
 * the XML sent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0",
    "in1",
    "in2"
})
@XmlRootElement(name = "searchPlanTemplates")
public class SearchPlanTemplates {

    @XmlElement(required = true)
    protected String in0;
    @XmlElement(required = true)
    protected String in1;
    // A primitive int is always written, so an unset value goes out as 0 rather than being
    // omitted.
    protected int in2;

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
     * @return possible object is
     * {@link String }
     */
    public String getIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setIn1(String value) {
        this.in1 = value;
    }

    /**
     * Gets the value of the in2 property.
     */
    public int getIn2() {
        return in2;
    }

    /**
     * Sets the value of the in2 property.
     */
    public void setIn2(int value) {
        this.in2 = value;
    }

}
