package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfXsdString;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Holds only the list of string values for one activity custom entry, and the key lives in the
 * enclosing entry.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActivityCustomValue", propOrder = {
        "values"
})
public class ActivityCustomValue {

    @XmlElement(required = true, nillable = true)
    protected ArrayOfXsdString values;

    /**
     * Gets the value of the values property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfXsdString }
     *     
     */
    public ArrayOfXsdString getValues() {
        return values;
    }

    /**
     * Sets the value of the values property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfXsdString }
     *     
     */
    public void setValues(ArrayOfXsdString value) {
        this.values = value;
    }

}
