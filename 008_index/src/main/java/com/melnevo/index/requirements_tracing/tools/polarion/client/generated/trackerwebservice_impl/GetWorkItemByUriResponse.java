package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemByUri. It holds one WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByUriReturn"
})
@XmlRootElement(name = "getWorkItemByUriResponse")
public class GetWorkItemByUriResponse {

    // Can be null after unmarshalling if the element was absent.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByUriReturn;

    /**
     * Gets the value of the getWorkItemByUriReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByUriReturn() {
        return getWorkItemByUriReturn;
    }

    /**
     * Sets the value of the getWorkItemByUriReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByUriReturn(WorkItem value) {
        this.getWorkItemByUriReturn = value;
    }

}
