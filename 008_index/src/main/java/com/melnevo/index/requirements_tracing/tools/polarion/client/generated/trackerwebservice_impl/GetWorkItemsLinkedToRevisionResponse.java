package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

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
 *         &lt;element name="getWorkItemsLinkedToRevisionReturn" type="{http://ws.polarion.com/TrackerWebService-types}WorkItem" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getWorkItemsLinkedToRevisionReturn"
})
@XmlRootElement(name = "getWorkItemsLinkedToRevisionResponse")
public class GetWorkItemsLinkedToRevisionResponse {

    // Required in the schema with maxOccurs unbounded, so a valid response holds at least one
    // item; this field itself may still be null until the getter runs.
    @XmlElement(required = true)
    protected List<WorkItem> getWorkItemsLinkedToRevisionReturn;

    /**
     * Gets the value of the getWorkItemsLinkedToRevisionReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWorkItemsLinkedToRevisionReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWorkItemsLinkedToRevisionReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WorkItem }
     */
    public List<WorkItem> getGetWorkItemsLinkedToRevisionReturn() {
        // Lazy creation means the getter never returns null, so callers can iterate or add without
        // a null check; an absent element reads as an empty list.
        if (getWorkItemsLinkedToRevisionReturn == null) {
            // Created once; later calls return this same mutable list, so changes made by any
            // caller are seen by all and go into marshalled output.
            getWorkItemsLinkedToRevisionReturn = new ArrayList<>();
        }
        // The live list is returned, not a copy, which is why there is no setter.
        return this.getWorkItemsLinkedToRevisionReturn;
    }

}
