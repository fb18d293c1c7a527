package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkflowAction;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         <element name="getAvailableActionsReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}WorkflowAction" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAvailableActionsReturn"})
@XmlRootElement(name = "getAvailableActionsResponse")
public class GetAvailableActionsResponse {

    // One WorkflowAction per returned element, in document order.
    @XmlElement(required = true)
    protected List<WorkflowAction> getAvailableActionsReturn;

    /**
     * Gets the value of the getAvailableActionsReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAvailableActionsReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAvailableActionsReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WorkflowAction }
     */
    public List<WorkflowAction> getGetAvailableActionsReturn() {
        // When no actions are returned, callers get an empty list instead of null.
        if (getAvailableActionsReturn == null) {
            getAvailableActionsReturn = new ArrayList<WorkflowAction>();
        }
        // The live list is returned, so changes made through it stay in the response object.
        return this.getAvailableActionsReturn;
    }

}
