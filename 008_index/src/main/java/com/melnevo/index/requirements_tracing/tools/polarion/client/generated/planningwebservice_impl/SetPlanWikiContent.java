package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Field order on the wire is in0, a string, then in1, a Text value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0",
    "in1"
})
@XmlRootElement(name = "setPlanWikiContent")
public class SetPlanWikiContent {

    @XmlElement(required = true)
    protected String in0;
    // Required in the schema, but a null Text is simply not written, and this class does not check
    // for it.
    @XmlElement(required = true)
    protected Text in1;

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
     * {@link Text }
     */
    public Text getIn1() {
        return in1;
    }

    /**
     * Sets the value of the in1 property.
     *
     * @param value allowed object is
     *              {@link Text }
     */
    public void setIn1(Text value) {
        this.in1 = value;
    }

}
