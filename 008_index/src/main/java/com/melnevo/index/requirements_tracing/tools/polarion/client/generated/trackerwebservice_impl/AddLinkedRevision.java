/*
 * Holds an addLinkedRevision request: a work item URI followed by a revision id, both strings,
 * written as child elements of a root addLinkedRevision element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "revisionId"})
@XmlRootElement(name = "addLinkedRevision")
public class AddLinkedRevision {

    @XmlElement(required = true)
    protected String workitemURI;
    // Unlike the external variant, no repository name is sent, so only the revision id identifies
    // the revision.
    @XmlElement(required = true)
    protected String revisionId;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String value) {
        this.revisionId = value;
    }

}
