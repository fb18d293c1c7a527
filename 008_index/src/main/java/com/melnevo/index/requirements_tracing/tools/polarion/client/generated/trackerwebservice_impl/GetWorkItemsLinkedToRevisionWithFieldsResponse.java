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
 *         &lt;element name="getWorkItemsLinkedToRevisionWithFieldsReturn" type="{http://ws.polarion.com/TrackerWebService-types}WorkItem" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getWorkItemsLinkedToRevisionWithFieldsReturn"
})
@XmlRootElement(name = "getWorkItemsLinkedToRevisionWithFieldsResponse")
public class GetWorkItemsLinkedToRevisionWithFieldsResponse {

    // Schema requires at least one WorkItem, yet the field stays null until first access.
    @XmlElement(required = true)
    protected List<WorkItem> getWorkItemsLinkedToRevisionWithFieldsReturn;

    /**
     * Gets the value of the getWorkItemsLinkedToRevisionWithFieldsReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWorkItemsLinkedToRevisionWithFieldsReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWorkItemsLinkedToRevisionWithFieldsReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WorkItem }
     */
    public List<WorkItem> getGetWorkItemsLinkedToRevisionWithFieldsReturn() {
        // Lazy creation guarantees a non-null result, so a response with no items reads as empty
        // rather than null.
        if (getWorkItemsLinkedToRevisionWithFieldsReturn == null) {
            // The new list is kept, so every later call returns the same instance.
            getWorkItemsLinkedToRevisionWithFieldsReturn = new ArrayList<>();
        }
        // Changes to the returned list alter this object directly; there is no setter to replace
        // it.
        return this.getWorkItemsLinkedToRevisionWithFieldsReturn;
    }

}
