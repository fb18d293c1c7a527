/*
 * Maps the addAssigneeResponse root element; JAXB copies its single boolean child
 * addAssigneeReturn into a field that isAddAssigneeReturn reads.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addAssigneeReturn"})
@XmlRootElement(name = "addAssigneeResponse")
public class AddAssigneeResponse {

    // A primitive boolean, so it starts as false and stays false if the reply lacks the element,
    // which looks the same as an explicit false.
    protected boolean addAssigneeReturn;

    public boolean isAddAssigneeReturn() {
        return addAssigneeReturn;
    }

    public void setAddAssigneeReturn(boolean value) {
        this.addAssigneeReturn = value;
    }

}
