package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WorkItem;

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
 *         &lt;element name="getModuleWorkItemsReturn" type="{http://tracker.trackerserverservice.service.tracker.polarion.com/}workItem" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "getModuleWorkItemsReturn" })
@XmlRootElement(name = "getModuleWorkItemsResponse")
public class GetModuleWorkItemsResponse {

	// The schema allows zero or more elements, so an empty result is legal and the field stays
	// null until first accessed.
	@XmlElement(required = true)
	protected List<WorkItem> getModuleWorkItemsReturn;

	/**
	 * Gets the value of the getModuleWorkItemsReturn property.
	 * <p>
	 * This accessor method returns a reference to the live list, not a snapshot.
	 * Therefore any modification you make to the returned list will be present
	 * inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getModuleWorkItemsReturn property.
	 * <p>
	 * For example, to add a new item, do as follows:
	 *
	 * <pre>
	 * getGetModuleWorkItemsReturn().add(newItem);
	 * </pre>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link WorkItem }
	 *
	 *
	 */
	public List<WorkItem> getGetModuleWorkItemsReturn() {
		// Replaces null with an empty list so callers can iterate without a null check when the
		// server returned no work items.
		if (getModuleWorkItemsReturn == null) {
			getModuleWorkItemsReturn = new ArrayList<WorkItem>();
		}
		// Returns the same instance on every call; adding or removing items mutates this response.
		return this.getModuleWorkItemsReturn;
	}

}
