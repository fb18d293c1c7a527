package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemByUriInRevision. It holds one WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByUriInRevisionReturn"
})
@XmlRootElement(name = "getWorkItemByUriInRevisionResponse")
public class GetWorkItemByUriInRevisionResponse {

    // Can be null after unmarshalling if the element was absent, so callers should check it.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByUriInRevisionReturn;

    /**
     * Gets the value of the getWorkItemByUriInRevisionReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByUriInRevisionReturn() {
        return getWorkItemByUriInRevisionReturn;
    }

    /**
     * Sets the value of the getWorkItemByUriInRevisionReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByUriInRevisionReturn(WorkItem value) {
        this.getWorkItemByUriInRevisionReturn = value;
    }

}
