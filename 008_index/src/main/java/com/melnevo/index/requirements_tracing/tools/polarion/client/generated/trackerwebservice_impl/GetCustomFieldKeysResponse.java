package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
		propOrder = {"getCustomFieldKeysReturn"})
@XmlRootElement(name = "getCustomFieldKeysResponse")
public class GetCustomFieldKeysResponse {

	@XmlElement(required = true)
	protected List<String> getCustomFieldKeysReturn;

	/**
	 * Gets the value of the getCustomFieldKeysReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the getCustomFieldKeysReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetCustomFieldKeysReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link String }
	 */
	public List<String> getGetCustomFieldKeysReturn() {
		// Lazy creation means an absent or empty key list reads as an empty list, never null.
		if (getCustomFieldKeysReturn == null) {
			getCustomFieldKeysReturn = new ArrayList<String>();
		}
		// Live list; changes made by callers stay in this response.
		return this.getCustomFieldKeysReturn;
	}

}
