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
 *         <element name="getInitialWorkflowActionForProjectAndTypeReturn" type="{http://ws.polarion.com/TrackerWebService-types}WorkflowAction"/>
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
    "getInitialWorkflowActionForProjectAndTypeReturn"
})
@XmlRootElement(name = "getInitialWorkflowActionForProjectAndTypeResponse")
public class GetInitialWorkflowActionForProjectAndTypeResponse {

    // This holds a single WorkflowAction and may be null if the element is absent.
    @XmlElement(required = true)
    protected WorkflowAction getInitialWorkflowActionForProjectAndTypeReturn;

    /**
     * Gets the value of the getInitialWorkflowActionForProjectAndTypeReturn property.
     * 
     * @return
     *     possible object is
     *     {@link WorkflowAction }
     *     
     */
    public WorkflowAction getGetInitialWorkflowActionForProjectAndTypeReturn() {
        return getInitialWorkflowActionForProjectAndTypeReturn;
    }

    /**
     * Sets the value of the getInitialWorkflowActionForProjectAndTypeReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link WorkflowAction }
     *     
     */
    public void setGetInitialWorkflowActionForProjectAndTypeReturn(WorkflowAction value) {
        // Replaces any earlier value.
        this.getInitialWorkflowActionForProjectAndTypeReturn = value;
    }

}
