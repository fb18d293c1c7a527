/*
 * Holds an addExternalLinkedRevision request of three strings: a work item URI, a repository name
 * and a revision id. JAXB writes them in exactly that propOrder sequence under a root
 * addExternalLinkedRevision element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "repositoryName", "revisionId"})
@XmlRootElement(name = "addExternalLinkedRevision")
public class AddExternalLinkedRevision {

    @XmlElement(required = true)
    protected String workitemURI;
    // The repository name goes along with the revision id, so both must be set together. With only
    // the revision id filled, the repository element is omitted from the request.
    @XmlElement(required = true)
    protected String repositoryName;
    @XmlElement(required = true)
    protected String revisionId;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getRepositoryName() {
        return repositoryName;
    }

    public void setRepositoryName(String value) {
        this.repositoryName = value;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public void setRevisionId(String value) {
        this.revisionId = value;
    }

}
