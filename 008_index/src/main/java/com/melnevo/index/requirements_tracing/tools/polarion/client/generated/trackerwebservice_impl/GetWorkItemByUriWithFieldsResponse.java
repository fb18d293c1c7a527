package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Response wrapper for getWorkItemByUriWithFields. It holds one WorkItem.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWorkItemByUriWithFieldsReturn"
})
@XmlRootElement(name = "getWorkItemByUriWithFieldsResponse")
public class GetWorkItemByUriWithFieldsResponse {

    // Can be null after unmarshalling if the element was missing.
    @XmlElement(required = true)
    protected WorkItem getWorkItemByUriWithFieldsReturn;

    /**
     * Gets the value of the getWorkItemByUriWithFieldsReturn property.
     *
     * @return possible object is
     *         {@link WorkItem }
     *
     */
    public WorkItem getGetWorkItemByUriWithFieldsReturn() {
        return getWorkItemByUriWithFieldsReturn;
    }

    /**
     * Sets the value of the getWorkItemByUriWithFieldsReturn property.
     *
     * @param value
     *     allowed object is
     *     {@link WorkItem }
     *
     */
    public void setGetWorkItemByUriWithFieldsReturn(WorkItem value) {
        this.getWorkItemByUriWithFieldsReturn = value;
    }

}
