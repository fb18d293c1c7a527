package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="workitemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="attachmentId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "attachmentId"})
@XmlRootElement(name = "getAttachment")
public class GetAttachment {

    // The first of the two required elements, written before attachmentId according to propOrder.
    @XmlElement(required = true)
    protected String workitemURI;
    // Serialized second; both values are needed for one attachment lookup in the schema.
    @XmlElement(required = true)
    protected String attachmentId;

    /**
     * Gets the value of the workitemURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getWorkitemURI() {
        // Null until set or unmarshalled.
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
     * Gets the value of the attachmentId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getAttachmentId() {
        return attachmentId;
    }

    /**
     * Sets the value of the attachmentId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setAttachmentId(String value) {
        this.attachmentId = value;
    }

}
