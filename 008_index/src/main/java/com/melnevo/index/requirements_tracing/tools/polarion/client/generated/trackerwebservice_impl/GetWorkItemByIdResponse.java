package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemById. It holds a single WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByIdReturn"
})
@XmlRootElement(name = "getWorkItemByIdResponse")
public class GetWorkItemByIdResponse {

    // Required in the schema. After unmarshalling it can still be null if the element was absent,
    // so callers should check it.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByIdReturn;

    /**
     * Gets the value of the getWorkItemByIdReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByIdReturn() {
        return getWorkItemByIdReturn;
    }

    /**
     * Sets the value of the getWorkItemByIdReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByIdReturn(WorkItem value) {
        this.getWorkItemByIdReturn = value;
    }

}
