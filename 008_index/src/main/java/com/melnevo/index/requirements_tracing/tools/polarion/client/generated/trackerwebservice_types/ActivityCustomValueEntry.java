package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * One key and values pair, with customValues written before key as propOrder requires, even though
 * the key identifies the entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityCustomValueEntry", propOrder = {
        "customValues",
        "key"
})
public class ActivityCustomValueEntry {

    // Nillable, so an entry may arrive with a key but a nil value set, and callers must check for
    // null.
    @XmlElement(required = true, nillable = true)
    protected ActivityCustomValue customValues;
    @XmlElement(required = true, nillable = true)
    protected String key;

    /**
     * Gets the value of the customValues property.
     * 
     * @return
     *     possible object is
     *     {@link ActivityCustomValue }
     *     
     */
    public ActivityCustomValue getCustomValues() {
        return customValues;
    }

    /**
     * Sets the value of the customValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link ActivityCustomValue }
     *     
     */
    public void setCustomValues(ActivityCustomValue value) {
        this.customValues = value;
    }

    /**
     * Gets the value of the key property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setKey(String value) {
        this.key = value;
    }

}
