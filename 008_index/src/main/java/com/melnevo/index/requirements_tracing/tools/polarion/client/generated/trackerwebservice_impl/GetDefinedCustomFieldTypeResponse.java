package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getDefinedCustomFieldTypeReturn" type="{http://ws.polarion.com/TrackerWebService-api}CustomFieldType"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDefinedCustomFieldTypeReturn"})
@XmlRootElement(name = "getDefinedCustomFieldTypeResponse")
public class GetDefinedCustomFieldTypeResponse {

    // A single required element; when the response omits it, this getter returns null rather than
    // failing.
    @XmlElement(required = true)
    protected CustomFieldType getDefinedCustomFieldTypeReturn;

    /**
     * Gets the value of the getDefinedCustomFieldTypeReturn property.
     *
     * @return possible object is
     * {@link CustomFieldType }
     *
     */
    public CustomFieldType getGetDefinedCustomFieldTypeReturn() {
        // Callers should check for null before using the returned custom field type.
        return getDefinedCustomFieldTypeReturn;
    }

    /**
     * Sets the value of the getDefinedCustomFieldTypeReturn property.
     *
     * @param value allowed object is
     *              {@link CustomFieldType }
     *
     */
    public void setGetDefinedCustomFieldTypeReturn(CustomFieldType value) {
        this.getDefinedCustomFieldTypeReturn = value;
    }

}
