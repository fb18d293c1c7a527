/*
 * Holds an addCategory request, pairing a work item URI with a category id; JAXB writes the two as
 * child elements in propOrder order under a root addCategory element.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "categoryId"})
@XmlRootElement(name = "addCategory")
public class AddCategory {

    // Both fields are required only in the schema sense, so a caller must fill each one before
    // marshalling or the element is left out.
    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String categoryId;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String value) {
        this.categoryId = value;
    }

}
