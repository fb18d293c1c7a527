/*
 * Request wrapper for createDocument holding a project id, location, document name and title, the
 * allowed work item types, a structure link role and home page content, marshalled in that fixed
 * propOrder. Every scalar field has a setter, but the type list has only a lazily built getter.
 * Callers therefore fill it by adding to the returned list before the request is marshalled.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "projectId",
    "location",
    "documentName",
    "documentTitle",
    "allowedWITypes",
    "structureLinkRole",
    "homePageContent"
})
@XmlRootElement(name = "createDocument")
public class CreateDocument {

    @XmlElement(required = true)
    protected String projectId;
    @XmlElement(required = true)
    protected String location;
    @XmlElement(required = true)
    protected String documentName;
    @XmlElement(required = true)
    protected String documentTitle;
    // Starts null and is created on the first getter call. When JAXB unmarshals, it fills the
    // field directly because access is FIELD.
    @XmlElement(required = true)
    protected List<EnumOptionId> allowedWITypes;
    @XmlElement(required = true)
    protected EnumOptionId structureLinkRole;
    @XmlElement(required = true)
    protected String homePageContent;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String value) {
        this.documentName = value;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String value) {
        this.documentTitle = value;
    }

    // Returns the live list and never null. The first call creates an empty ArrayList, and any
    // additions or removals on the result change what is sent. JAXB writes one allowedWITypes
    // element per entry, so an empty list produces none.
    public List<EnumOptionId> getAllowedWITypes() {
        if (allowedWITypes == null) {
            allowedWITypes = new ArrayList<EnumOptionId>();
        }
        return this.allowedWITypes;
    }

    public EnumOptionId getStructureLinkRole() {
        return structureLinkRole;
    }

    public void setStructureLinkRole(EnumOptionId value) {
        this.structureLinkRole = value;
    }

    public String getHomePageContent() {
        return homePageContent;
    }

    public void setHomePageContent(String value) {
        this.homePageContent = value;
    }

}
