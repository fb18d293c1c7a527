package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",
		propOrder = {"getAvailableEnumOptionIdsForIdReturn"})
@XmlRootElement(name = "getAvailableEnumOptionIdsForIdResponse")
public class GetAvailableEnumOptionIdsForIdResponse {

	@XmlElement(required = true)
	protected List<EnumOptionId> getAvailableEnumOptionIdsForIdReturn;

	/**
	 * Gets the value of the getAvailableEnumOptionIdsForIdReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getAvailableEnumOptionIdsForIdReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetAvailableEnumOptionIdsForIdReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link EnumOptionId }
	 */
	public List<EnumOptionId> getGetAvailableEnumOptionIdsForIdReturn() {
		// Created on first access, so callers never see null even when the response held no return
		// elements; an empty reply and a missing list both read as an empty list.
		if (getAvailableEnumOptionIdsForIdReturn == null) {
			// The list is not synchronized, so filling it from several threads needs outside
			// locking.
			getAvailableEnumOptionIdsForIdReturn = new ArrayList<EnumOptionId>();
		}
		// This is the live list and not a copy, so changes made by callers show up when the object
		// is marshalled again.
		return this.getAvailableEnumOptionIdsForIdReturn;
	}

}
