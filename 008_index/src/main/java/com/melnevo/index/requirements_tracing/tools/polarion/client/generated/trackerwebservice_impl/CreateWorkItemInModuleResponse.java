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
 *         &lt;element name="createWorkItemInModuleReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "createWorkItemInModuleReturn"
})
@XmlRootElement(name = "createWorkItemInModuleResponse")
public class CreateWorkItemInModuleResponse {

    // Required by the schema, but unmarshalling a response that lacks this element leaves the
    // field null rather than failing.
    @XmlElement(required = true)
    protected String createWorkItemInModuleReturn;

    /**
     * Gets the value of the createWorkItemInModuleReturn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCreateWorkItemInModuleReturn() {
        // May be null when the response omitted the element, so callers should check before use.
        return createWorkItemInModuleReturn;
    }

    /**
     * Sets the value of the createWorkItemInModuleReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCreateWorkItemInModuleReturn(String value) {
        // Null is accepted and simply clears the field.
        this.createWorkItemInModuleReturn = value;
    }

}
