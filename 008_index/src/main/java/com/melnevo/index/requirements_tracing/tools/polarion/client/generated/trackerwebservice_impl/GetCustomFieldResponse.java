package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomField;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "",
		propOrder = {"getCustomFieldReturn"})
@XmlRootElement(name = "getCustomFieldResponse")
public class GetCustomFieldResponse {

	// Unlike the list responses, this single value is not defaulted, so the getter can return null
	// when the element is absent.
	@XmlElement(required = true)
	protected CustomField getCustomFieldReturn;

	/**
	 * Gets the value of the getCustomFieldReturn property.
	 *
	 * @return possible object is {@link CustomField }
	 */
	public CustomField getGetCustomFieldReturn() {
		// May be null; callers must check before using it.
		return getCustomFieldReturn;
	}

	/**
	 * Sets the value of the getCustomFieldReturn property.
	 *
	 * @param value allowed object is {@link CustomField }
	 */
	public void setGetCustomFieldReturn(CustomField value) {
		this.getCustomFieldReturn = value;
	}

}
