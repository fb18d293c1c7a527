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
 *         <element name="getAttachmentReturn" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAttachmentReturn"})
@XmlRootElement(name = "getAttachmentResponse")
public class GetAttachmentResponse {

    // base64Binary in the schema; JAXB decodes it to raw bytes, so this array holds the decoded
    // content, not the base64 text.
    @XmlElement(required = true)
    protected byte[] getAttachmentReturn;

    /**
     * Gets the value of the getAttachmentReturn property.
     *
     * @return possible object is
     * byte[]
     */
    public byte[] getGetAttachmentReturn() {
        // Returns the array this object holds, so writes into it change the response.
        return getAttachmentReturn;
    }

    /**
     * Sets the value of the getAttachmentReturn property.
     *
     * @param value allowed object is
     *              byte[]
     */
    public void setGetAttachmentReturn(byte[] value) {
        this.getAttachmentReturn = value;
    }

}
