/*
 * Request wrapper for createFolder carrying a project id, a parent name, a name and a title. All
 * four are required strings, written in that propOrder sequence.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "projectId",
    "parentName",
    "name",
    "title"
})
@XmlRootElement(name = "createFolder")
public class CreateFolder {

    @XmlElement(required = true)
    protected String projectId;
    // Identifies the parent by name, not by URI, unlike the document and comment requests in this
    // package.
    @XmlElement(required = true)
    protected String parentName;
    // name and title are separate elements, so setting one never fills the other and both must be
    // set explicitly.
    @XmlElement(required = true)
    protected String name;
    @XmlElement(required = true)
    protected String title;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String value) {
        this.parentName = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

}
