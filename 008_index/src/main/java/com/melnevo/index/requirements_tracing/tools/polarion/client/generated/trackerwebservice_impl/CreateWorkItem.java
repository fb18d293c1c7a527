package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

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
 *         &lt;element name="content" type="{http://ws.polarion.com/trackerwebservice-types}WorkItem"/>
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
    "content"
})
@XmlRootElement(name = "createWorkItem")
public class CreateWorkItem {

    // The schema marks this element required, yet nothing here enforces it; a null content is left
    // out on marshalling, so the server receives a createWorkItem request with no work item.
    @XmlElement(required = true)
    protected WorkItem content;

    /**
     * Gets the value of the content property.
     * 
     * @return
     *     possible object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem }
     *     
     */
    public WorkItem getContent() {
        // The returned object is the held instance itself, so changes made through it show up in
        // the request.
        return content;
    }

    /**
     * Sets the value of the content property.
     * 
     * @param value
     *     allowed object is
     *     {@link com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem }
     *     
     */
    public void setContent(WorkItem value) {
        // Null is accepted and simply clears the field.
        this.content = value;
    }

}
