package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * propOrder puts workitemURI first, then one fields element per list entry, in list order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "workitemURI",
    "fields"
})
@XmlRootElement(name = "setFieldsNull")
public class SetFieldsNull {

    @XmlElement(required = true)
    protected String workitemURI;
    // Duplicates and an empty list pass through unchanged; no check is made here.
    @XmlElement(required = true)
    protected List<String> fields;

    /**
     * Gets the value of the workitemURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getWorkitemURI() {
        return workitemURI;
    }

    /**
     * Sets the value of the workitemURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    /**
     * Gets the value of the fields property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fields property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getFields().add(newItem);
     * </pre>
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getFields() {
        // Lazy creation so callers can always add via getFields() without a setter; never returns
        // null.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return this.fields;
    }

}
