package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.CustomFieldType;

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
		propOrder = {"getCustomFieldTypeReturn"})
@XmlRootElement(name = "getCustomFieldTypeResponse")
public class GetCustomFieldTypeResponse {

	// Single value with no default, so it stays null if the reply lacks it.
	@XmlElement(required = true)
	protected CustomFieldType getCustomFieldTypeReturn;

	/**
	 * Gets the value of the getCustomFieldTypeReturn property.
	 *
	 * @return possible object is {@link CustomFieldType }
	 */
	public CustomFieldType getGetCustomFieldTypeReturn() {
		// Callers must handle a null return.
		return getCustomFieldTypeReturn;
	}

	/**
	 * Sets the value of the getCustomFieldTypeReturn property.
	 *
	 * @param value allowed object is {@link CustomFieldType }
	 */
	public void setGetCustomFieldTypeReturn(CustomFieldType value) {
		this.getCustomFieldTypeReturn = value;
	}

}
