/*
 * Request wrapper for createDocumentCommentReferringWI. It pairs a document named by documentURI
 * with a work item named by workItemURI and a Text comment body. propOrder writes documentURI,
 * workItemURI and text, in that order.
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
    "documentURI",
    "workItemURI",
    "text"
})
@XmlRootElement(name = "createDocumentCommentReferringWI")
public class CreateDocumentCommentReferringWI {

    @XmlElement(required = true)
    protected String documentURI;
    // Spelled workItemURI with a capital I, unlike workitemURI in createComment. XML names are
    // case-sensitive, so the two spellings must not be swapped.
    @XmlElement(required = true)
    protected String workItemURI;
    @XmlElement(required = true)
    protected Text text;

    public String getDocumentURI() {
        return documentURI;
    }

    public void setDocumentURI(String value) {
        this.documentURI = value;
    }

    public String getWorkItemURI() {
        return workItemURI;
    }

    public void setWorkItemURI(String value) {
        this.workItemURI = value;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text value) {
        this.text = value;
    }

}
