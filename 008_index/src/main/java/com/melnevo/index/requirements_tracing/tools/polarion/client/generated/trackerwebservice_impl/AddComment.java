/*
 * Represents an addComment request with three child elements, written in this order: the URI of
 * the object the comment attaches to, a title string, and the body as a Text value. JAXB marshals
 * the object under a root addComment element, and the caller fills all three fields first.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the protected fields directly, so the getters and setters
 * are not involved in binding and may be changed without affecting the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"parentObjectUri", "title", "content"})
@XmlRootElement(name = "addComment")
public class AddComment {

    @XmlElement(required = true)
    protected String parentObjectUri;
    @XmlElement(required = true)
    protected String title;
    // The body uses the shared Text type rather than a plain string, so its structure comes from
    // that class's own bindings.
    @XmlElement(required = true)
    protected Text content;

    public String getParentObjectUri() {
        return parentObjectUri;
    }

    public void setParentObjectUri(String value) {
        this.parentObjectUri = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public Text getContent() {
        return content;
    }

    public void setContent(Text value) {
        this.content = value;
    }

}
