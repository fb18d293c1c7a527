package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="projectId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "projectId" })
@XmlRootElement(name = "getTimepoints")
public class GetTimepoints {

	// Same shape as the root-folders request but a different root element name, so the two are not
	// interchangeable.
	@XmlElement(required = true)
	protected String projectId;

	/**
	 * Gets the value of the projectId property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getProjectId() {
		// Null until set.
		return projectId;
	}

	/**
	 * Sets the value of the projectId property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setProjectId(String value) {
		// Stores the value without checks.
		this.projectId = value;
	}

}
