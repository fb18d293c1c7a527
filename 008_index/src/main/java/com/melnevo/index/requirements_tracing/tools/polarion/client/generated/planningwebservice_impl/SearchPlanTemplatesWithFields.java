package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Same as SearchPlanTemplates, plus in3, a list of strings sent as repeated elements after in2.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0",
    "in1",
    "in2",
    "in3"
})
@XmlRootElement(name = "searchPlanTemplatesWithFields")
public class SearchPlanTemplatesWithFields {

    @XmlElement(required = true)
    protected String in0;
    @XmlElement(required = true)
    protected String in1;
    // A primitive int is always marshalled, so leaving it unset sends 0.
    protected int in2;
    // Required in the schema, yet an empty list writes no elements at all. The getter creates it
    // on first use.
    @XmlElement(required = true)
    protected List<String> in3;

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

    /**
     * Gets the value of the in3 property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the in3 property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIn3().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getIn3() {
        // Lazy creation makes getIn3().add(x) work on a new object. It also means this method is
        // the only way to supply values.
        if (in3 == null) {
            in3 = new ArrayList<String>();
        }
        return this.in3;
    }

}
