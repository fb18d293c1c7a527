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
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getUnavailableActionsReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}workflowAction" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getUnavailableActionsReturn" })
@XmlRootElement(name = "getUnavailableActionsResponse")
public class GetUnavailableActionsResponse {

	// The schema allows an empty sequence, so a work item with no unavailable actions leaves this
	// null until the getter runs.
	@XmlElement(required = true)
	protected List<WorkflowAction> getUnavailableActionsReturn;

	/**
	 * Gets the value of the getUnavailableActionsReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getUnavailableActionsReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetUnavailableActionsReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link WorkflowAction }
	 *
	 *
	 */
	public List<WorkflowAction> getGetUnavailableActionsReturn() {
		// Creates an empty list on first access so "no unavailable actions" comes back as an empty
		// list rather than null.
		if (getUnavailableActionsReturn == null) {
			getUnavailableActionsReturn = new ArrayList<WorkflowAction>();
		}
		// Returns the backing list, so caller changes are reflected in this response.
		return this.getUnavailableActionsReturn;
	}

}
