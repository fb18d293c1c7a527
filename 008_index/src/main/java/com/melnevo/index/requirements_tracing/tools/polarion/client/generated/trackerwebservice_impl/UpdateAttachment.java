package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Five elements sent in this fixed order: workitemURI, id, fileName, title, data.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "workitemURI",
    "id",
    "fileName",
    "title",
    "data"
})
@XmlRootElement(name = "updateAttachment")
public class UpdateAttachment {

    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String id;
    @XmlElement(required = true)
    protected String fileName;
    @XmlElement(required = true)
    protected String title;
    // JAXB maps byte[] to base64Binary, so the payload is base64-encoded in the XML and roughly a
    // third larger; 3 bytes become 4 characters.
    @XmlElement(required = true)
    protected byte[] data;

    /**
     * Gets the value of the workitemURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getWorkitemURI() {
        return workitemURI;
    }

    /**
     * Sets the value of the workitemURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the fileName property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Sets the value of the fileName property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setFileName(String value) {
        this.fileName = value;
    }

    /**
     * Gets the value of the title property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the data property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getData() {
        // Returns the stored array itself, so changes to it show up in this object.
        return data;
    }

    /**
     * Sets the value of the data property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setData(byte[] value) {
        // Stores the given array reference; later edits by the caller change what gets marshalled.
        this.data = value;
    }

}
