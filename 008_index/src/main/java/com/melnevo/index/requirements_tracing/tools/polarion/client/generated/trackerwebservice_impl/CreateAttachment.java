/*
 * Request wrapper for createAttachment carrying the target work item URI, a file name, a title and
 * the raw file bytes. propOrder fixes the four child elements in that sequence in the XML.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "workitemURI",
    "fileName",
    "title",
    "data"
})
@XmlRootElement(name = "createAttachment")
public class CreateAttachment {

    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String fileName;
    @XmlElement(required = true)
    protected String title;
    // JAXB writes a byte array as base64 text, so the payload grows by about a third: every 3 raw
    // bytes become 4 characters.
    @XmlElement(required = true)
    protected byte[] data;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    // Returns the stored array itself, so changes a caller makes to it alter what will be sent.
    public byte[] getData() {
        return data;
    }

    // Keeps the caller's array by reference, so later edits to that array show up in the request.
    public void setData(byte[] value) {
        this.data = value;
    }

}
