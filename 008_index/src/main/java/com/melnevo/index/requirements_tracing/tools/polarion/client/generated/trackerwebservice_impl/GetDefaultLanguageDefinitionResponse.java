package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;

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
		propOrder = {"getDefaultLanguageDefinitionReturn"})
@XmlRootElement(name = "getDefaultLanguageDefinitionResponse")
public class GetDefaultLanguageDefinitionResponse {

	// A single value, so null is possible when the reply omits it.
	@XmlElement(required = true)
	protected LanguageDefinition getDefaultLanguageDefinitionReturn;

	/**
	 * Gets the value of the getDefaultLanguageDefinitionReturn property.
	 *
	 * @return possible object is {@link LanguageDefinition }
	 */
	public LanguageDefinition getGetDefaultLanguageDefinitionReturn() {
		// Can be null; there is no lazy default as there is for the list fields.
		return getDefaultLanguageDefinitionReturn;
	}

	/**
	 * Sets the value of the getDefaultLanguageDefinitionReturn property.
	 *
	 * @param value allowed object is {@link LanguageDefinition }
	 */
	public void setGetDefaultLanguageDefinitionReturn(LanguageDefinition value) {
		this.getDefaultLanguageDefinitionReturn = value;
	}

}
