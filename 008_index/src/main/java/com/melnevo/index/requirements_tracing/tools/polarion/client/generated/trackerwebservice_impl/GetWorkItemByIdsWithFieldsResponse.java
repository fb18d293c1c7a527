package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemByIdsWithFields. It holds one WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByIdsWithFieldsReturn"
})
@XmlRootElement(name = "getWorkItemByIdsWithFieldsResponse")
public class GetWorkItemByIdsWithFieldsResponse {

    // Can be null after unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByIdsWithFieldsReturn;

    /**
     * Gets the value of the getWorkItemByIdsWithFieldsReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByIdsWithFieldsReturn() {
        return getWorkItemByIdsWithFieldsReturn;
    }

    /**
     * Sets the value of the getWorkItemByIdsWithFieldsReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByIdsWithFieldsReturn(WorkItem value) {
        this.getWorkItemByIdsWithFieldsReturn = value;
    }

}
