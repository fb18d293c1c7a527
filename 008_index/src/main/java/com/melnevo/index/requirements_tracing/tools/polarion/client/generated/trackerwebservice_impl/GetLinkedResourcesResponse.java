package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LinkedResource;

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
 *         &lt;element name="getLinkedResourcesReturn" type="{http://ws.polarion.com/TrackerWebService-types}linkedResource" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLinkedResourcesReturn"
})
@XmlRootElement(name = "getLinkedResourcesResponse")
public class GetLinkedResourcesResponse {

    // Required and unbounded in the schema. The field stays null until the getter or unmarshalling
    // fills it.
    @XmlElement(required = true)
    protected List<LinkedResource> getLinkedResourcesReturn;

    /**
     * Gets the value of the getLinkedResourcesReturn property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getLinkedResourcesReturn property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getGetLinkedResourcesReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link LinkedResource }
     * 
     * 
     */
    public List<LinkedResource> getGetLinkedResourcesReturn() {
        // The null check makes the getter return an empty list rather than null when no elements
        // were read.
        if (getLinkedResourcesReturn == null) {
            // Stored in the field, so repeated calls share one list.
            getLinkedResourcesReturn = new ArrayList<>();
        }
        // This is the live list, and edits show up in this object.
        return this.getLinkedResourcesReturn;
    }

}
