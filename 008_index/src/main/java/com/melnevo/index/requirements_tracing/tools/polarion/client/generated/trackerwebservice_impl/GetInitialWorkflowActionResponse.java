package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction;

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
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getInitialWorkflowActionReturn" type="{http://ws.polarion.com/TrackerWebService-types}WorkflowAction"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getInitialWorkflowActionReturn"
})
@XmlRootElement(name = "getInitialWorkflowActionResponse")
public class GetInitialWorkflowActionResponse {

    // A single WorkflowAction. It is null when the element was not read.
    @XmlElement(required = true)
    protected WorkflowAction getInitialWorkflowActionReturn;

    /**
     * Gets the value of the getInitialWorkflowActionReturn property.
     * 
     * @return
     *     possible object is
     *     {@link WorkflowAction }
     *     
     */
    public WorkflowAction getGetInitialWorkflowActionReturn() {
        return getInitialWorkflowActionReturn;
    }

    /**
     * Sets the value of the getInitialWorkflowActionReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkflowAction }
     *     
     */
    public void setGetInitialWorkflowActionReturn(WorkflowAction value) {
        // Replaces any earlier value.
        this.getInitialWorkflowActionReturn = value;
    }

}
