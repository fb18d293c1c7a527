/*
 * Request wrapper for createComment that pairs a work item URI with the comment content. propOrder
 * writes workitemURI first and content second.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "workitemURI",
    "content"
})
@XmlRootElement(name = "createComment")
public class CreateComment {

    @XmlElement(required = true)
    protected String workitemURI;
    // A Text object rather than a plain string, so the content is marshalled as a nested element
    // using whatever structure that class defines.
    @XmlElement(required = true)
    protected Text content;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public Text getContent() {
        return content;
    }

    public void setContent(Text value) {
        this.content = value;
    }

}
