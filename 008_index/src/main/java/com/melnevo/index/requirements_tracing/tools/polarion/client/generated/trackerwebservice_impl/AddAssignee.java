/*
 * Carries an addAssignee request: a work item URI and an assignee id, which JAXB emits as child
 * elements in the propOrder sequence under a root addAssignee element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "assigneeId"})
@XmlRootElement(name = "addAssignee")
public class AddAssignee {

    // Marked required only in the schema sense. A null left here is not rejected by this class,
    // and JAXB omits the element rather than writing it empty.
    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String assigneeId;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getAssigneeId() {
        return assigneeId;
    }

    public void setAssigneeId(String value) {
        this.assigneeId = value;
    }

}
