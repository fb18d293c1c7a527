package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;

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
		propOrder = {"getCustomFieldTypesReturn"})
@XmlRootElement(name = "getCustomFieldTypesResponse")
public class GetCustomFieldTypesResponse {

	@XmlElement(required = true)
	protected List<CustomFieldType> getCustomFieldTypesReturn;

	/**
	 * Gets the value of the getCustomFieldTypesReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the getCustomFieldTypesReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetCustomFieldTypesReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link CustomFieldType }
	 */
	public List<CustomFieldType> getGetCustomFieldTypesReturn() {
		// An absent element gives an empty list rather than null.
		if (getCustomFieldTypesReturn == null) {
			getCustomFieldTypesReturn = new ArrayList<CustomFieldType>();
		}
		// Returns the live list, so edits are marshalled.
		return this.getCustomFieldTypesReturn;
	}

}
