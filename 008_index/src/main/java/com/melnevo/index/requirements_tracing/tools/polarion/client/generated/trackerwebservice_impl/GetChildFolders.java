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
		propOrder = {"projectId", "parentFolderId"})
@XmlRootElement(name = "getChildFolders")
public class GetChildFolders {

	// propOrder places projectId before parentFolderId on the wire.
	@XmlElement(required = true)
	protected String projectId;
	// Required by the schema, so it must be set; null is not rejected here, only by schema
	// validation if it is enabled.
	@XmlElement(required = true)
	protected String parentFolderId;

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

	/**
	 * Gets the value of the parentFolderId property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getParentFolderId() {
		return parentFolderId;
	}

	/**
	 * Sets the value of the parentFolderId property.
	 *
	 * @param value allowed object is {@link String }
	 */
	public void setParentFolderId(String value) {
		this.parentFolderId = value;
	}

}
