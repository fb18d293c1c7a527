package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="listProjectActivitiesReturn" type="{http://ws.polarion.com/TrackerWebService-types}activity" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"listProjectActivitiesReturn"})
@XmlRootElement(name = "listProjectActivitiesResponse")
public class ListProjectActivitiesResponse {

	// Marked required, so the schema expects at least one element, but JAXB leaves this field null
	// when the response carries no such element. Callers should go through the getter, which never
	// returns null.
	@XmlElement(required = true)
	protected List<Activity> listProjectActivitiesReturn;

	/**
	 * Gets the value of the listProjectActivitiesReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the listProjectActivitiesReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getListProjectActivitiesReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link Activity }
	 */
	public List<Activity> getListProjectActivitiesReturn() {
		// Lazy creation means an empty or absent reply reads as an empty list instead of null. The
		// first call also allocates the list, so calling the getter alone changes the object's
		// state.
		if (listProjectActivitiesReturn == null) {
			listProjectActivitiesReturn = new ArrayList<>();
		}
		// The same live list is returned on every call, and any change to it changes what gets
		// marshalled.
		return this.listProjectActivitiesReturn;
	}

}
