package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Request wrapper; propOrder fixes in0 before in1 on the wire, so reordering fields or the list
 * changes the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "in0",
    "in1"
})
@XmlRootElement(name = "setCommentTags")
public class SetCommentTags {

    @XmlElement(required = true)
    protected String in0;
    // Schema-required, yet an empty list still marshals with no in1 elements; callers must add at
    // least one entry themselves.
    @XmlElement(required = true)
    protected List<EnumOptionId> in1;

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
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the in1 property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getIn1().add(newItem);
     * </pre>
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOptionId }
     */
    public List<EnumOptionId> getIn1() {
        // Lazy creation means the getter never returns null, and an unmarshalled object with no
        // in1 elements still yields an empty list.
        if (in1 == null) {
            in1 = new ArrayList<>();
        }
        return this.in1;
    }

}
