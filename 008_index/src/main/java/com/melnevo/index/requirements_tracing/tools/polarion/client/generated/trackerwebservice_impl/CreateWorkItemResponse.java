package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="createWorkItemReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createWorkItemReturn"
})
@XmlRootElement(name = "createWorkItemResponse")
public class CreateWorkItemResponse {

    // Required by the schema, but unmarshalling a response that lacks this element leaves the
    // field null rather than failing.
    @XmlElement(required = true)
    protected String createWorkItemReturn;

    /**
     * Gets the value of the createWorkItemReturn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreateWorkItemReturn() {
        // May be null when the response omitted the element, so callers should check before use.
        return createWorkItemReturn;
    }

    /**
     * Sets the value of the createWorkItemReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreateWorkItemReturn(String value) {
        // Null is accepted and simply clears the field.
        this.createWorkItemReturn = value;
    }

}
