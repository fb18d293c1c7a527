package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="getDefinedCustomFieldTypesReturn" type="{http://ws.polarion.com/TrackerWebService-api}CustomFieldType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDefinedCustomFieldTypesReturn"})
@XmlRootElement(name = "getDefinedCustomFieldTypesResponse")
public class GetDefinedCustomFieldTypesResponse {

    // Unbounded list of custom field types; an empty or missing element leaves this null until the
    // getter creates the list.
    @XmlElement(required = true)
    protected List<CustomFieldType> getDefinedCustomFieldTypesReturn;

    /**
     * Gets the value of the getDefinedCustomFieldTypesReturn property, creating the list on first access.
     *
     * @return the live list, never {@code null}
     *
     */
    public List<CustomFieldType> getGetDefinedCustomFieldTypesReturn() {
        // Creating the list here means the getter never returns null and the same list instance is
        // returned on every call.
        if (getDefinedCustomFieldTypesReturn == null) {
            getDefinedCustomFieldTypesReturn = new ArrayList<>();
        }
        // Edits to the returned list write straight into this response object.
        return this.getDefinedCustomFieldTypesReturn;
    }

}
