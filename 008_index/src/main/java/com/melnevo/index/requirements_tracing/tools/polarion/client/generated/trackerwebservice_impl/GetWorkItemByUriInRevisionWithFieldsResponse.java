package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemByUriInRevisionWithFields. It holds one WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByUriInRevisionWithFieldsReturn"
})
@XmlRootElement(name = "getWorkItemByUriInRevisionWithFieldsResponse")
public class GetWorkItemByUriInRevisionWithFieldsResponse {

    // Can be null after unmarshalling when the element was missing.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByUriInRevisionWithFieldsReturn;

    /**
     * Gets the value of the getWorkItemByUriInRevisionWithFieldsReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByUriInRevisionWithFieldsReturn() {
        return getWorkItemByUriInRevisionWithFieldsReturn;
    }

    /**
     * Sets the value of the getWorkItemByUriInRevisionWithFieldsReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByUriInRevisionWithFieldsReturn(WorkItem value) {
        this.getWorkItemByUriInRevisionWithFieldsReturn = value;
    }

}
