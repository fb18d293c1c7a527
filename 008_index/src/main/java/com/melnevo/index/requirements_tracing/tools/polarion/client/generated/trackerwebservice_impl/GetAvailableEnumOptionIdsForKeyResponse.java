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
		propOrder = {"getAvailableEnumOptionIdsForKeyReturn"})
@XmlRootElement(name = "getAvailableEnumOptionIdsForKeyResponse")
public class GetAvailableEnumOptionIdsForKeyResponse {

	@XmlElement(required = true)
	protected List<EnumOptionId> getAvailableEnumOptionIdsForKeyReturn;

	/**
	 * Gets the value of the getAvailableEnumOptionIdsForKeyReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method
	 * for the getAvailableEnumOptionIdsForKeyReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetAvailableEnumOptionIdsForKeyReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link EnumOptionId }
	 */
	public List<EnumOptionId> getGetAvailableEnumOptionIdsForKeyReturn() {
		// Lazily created so callers can always iterate; an absent return element gives an empty
		// list, never null.
		if (getAvailableEnumOptionIdsForKeyReturn == null) {
			getAvailableEnumOptionIdsForKeyReturn = new ArrayList<EnumOptionId>();
		}
		// Returns the live field, so edits change what is marshalled and no setter is needed.
		return this.getAvailableEnumOptionIdsForKeyReturn;
	}

}
