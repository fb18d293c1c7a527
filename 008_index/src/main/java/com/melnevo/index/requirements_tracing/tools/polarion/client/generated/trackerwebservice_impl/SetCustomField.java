package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomField;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element setCustomField carrying a single required customField element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "customField"
})
@XmlRootElement(name = "setCustomField")
public class SetCustomField {

    // Required by the schema; JAXB does not enforce it, so a null here produces XML without the
    // element.
    @XmlElement(required = true)
    protected CustomField customField;

    /**
     * Gets the value of the customField property.
     *
     * @return possible object is
     * {@link CustomField }
     */
    public CustomField getCustomField() {
        return customField;
    }

    /**
     * Sets the value of the customField property.
     *
     * @param value allowed object is
     *              {@link CustomField }
     */
    public void setCustomField(CustomField value) {
        this.customField = value;
    }

}
