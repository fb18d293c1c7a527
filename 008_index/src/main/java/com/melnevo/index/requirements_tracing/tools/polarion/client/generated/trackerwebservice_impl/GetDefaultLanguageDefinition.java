package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
		propOrder = {"projectId"})
@XmlRootElement(name = "getDefaultLanguageDefinition")
public class GetDefaultLanguageDefinition {

	// Only element; required by the schema, but null is not rejected here.
	@XmlElement(required = true)
	protected String projectId;

	/**
	 * Gets the value of the projectId property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Sets the value of the projectId property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setProjectId(String value) {
		this.projectId = value;
	}

}
