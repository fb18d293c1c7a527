/*
 * Holds the two string arguments of an addApprovee request, which JAXB writes as the child
 * elements workitemURI and approveeId, in that order, inside a root addApprovee element. Callers
 * set both values before marshalling, and the getters return whatever was set or unmarshalled.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "approveeId"})
@XmlRootElement(name = "addApprovee")
public class AddApprovee {

    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String approveeId;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getApproveeId() {
        return approveeId;
    }

    public void setApproveeId(String value) {
        this.approveeId = value;
    }

}
