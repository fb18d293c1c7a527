package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Category;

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
		propOrder = {"getCategoriesReturn"})
@XmlRootElement(name = "getCategoriesResponse")
public class GetCategoriesResponse {

	@XmlElement(required = true)
	protected List<Category> getCategoriesReturn;

	/**
	 * Gets the value of the getCategoriesReturn property.
	 *
	 * <p>This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
	 * the getCategoriesReturn property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 *
	 * <pre>
	 *    getGetCategoriesReturn().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list {@link Category }
	 */
	public List<Category> getGetCategoriesReturn() {
		// Lazy creation means an absent or empty category list reads as an empty list, never null.
		if (getCategoriesReturn == null) {
			getCategoriesReturn = new ArrayList<Category>();
		}
		// Live list, not a snapshot; edits are kept in the JAXB object.
		return this.getCategoriesReturn;
	}

}
