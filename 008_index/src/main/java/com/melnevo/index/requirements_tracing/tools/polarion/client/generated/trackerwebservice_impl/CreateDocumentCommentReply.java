/*
 * Request wrapper for createDocumentCommentReply that sends a parent URI and a Text body, written
 * in that order.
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
    "parentURI",
    "text"
})
@XmlRootElement(name = "createDocumentCommentReply")
public class CreateDocumentCommentReply {

    // URI of the parent the reply attaches to. Required in the schema, but JAXB omits a null value
    // when marshalling.
    @XmlElement(required = true)
    protected String parentURI;
    @XmlElement(required = true)
    protected Text text;

    public String getParentURI() {
        return parentURI;
    }

    public void setParentURI(String value) {
        this.parentURI = value;
    }

    public Text getText() {
        return text;
    }

    public void setText(Text value) {
        this.text = value;
    }

}
