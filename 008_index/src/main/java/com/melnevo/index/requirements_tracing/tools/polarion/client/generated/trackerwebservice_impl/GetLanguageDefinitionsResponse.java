package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="getLanguageDefinitionsReturn" type="{http://ws.polarion.com/TrackerWebService-types}languageDefinition" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLanguageDefinitionsReturn"
})
@XmlRootElement(name = "getLanguageDefinitionsResponse")
public class GetLanguageDefinitionsResponse {

    // Required, with maxOccurs unbounded, so the schema expects at least one entry. The field
    // itself starts as null and is created lazily by the getter.
    @XmlElement(required = true)
    protected List<LanguageDefinition> getLanguageDefinitionsReturn;

    /**
     * Gets the value of the getLanguageDefinitionsReturn property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getLanguageDefinitionsReturn property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getGetLanguageDefinitionsReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link LanguageDefinition }
     * 
     * 
     */
    public List<LanguageDefinition> getGetLanguageDefinitionsReturn() {
        // Lazy creation lets callers always get a list, never null, even when the response held no
        // elements.
        if (getLanguageDefinitionsReturn == null) {
            // The new list is stored in the field, so later calls return the same instance and any
            // additions persist in this object.
            getLanguageDefinitionsReturn = new ArrayList<>();
        }
        // Returns the live list, not a copy. Changing it changes what is marshalled.
        return this.getLanguageDefinitionsReturn;
    }

}
