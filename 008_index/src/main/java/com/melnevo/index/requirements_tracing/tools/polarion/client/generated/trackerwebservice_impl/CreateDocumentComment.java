/*
 * Request wrapper for createDocumentComment, naming the document by its URI and giving the comment
 * body as Text. The two child elements are written in that order.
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
    "text"
})
@XmlRootElement(name = "createDocumentComment")
public class CreateDocumentComment {

    @XmlElement(required = true)
    protected String documentURI;
    // A Text object rather than a string, so it is written as a nested element structure defined
    // by that class.
    @XmlElement(required = true)
    protected Text text;

    public String getDocumentURI() {
        return documentURI;
    }

    public void setDocumentURI(String value) {
        this.documentURI = value;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text value) {
        this.text = value;
    }

}
