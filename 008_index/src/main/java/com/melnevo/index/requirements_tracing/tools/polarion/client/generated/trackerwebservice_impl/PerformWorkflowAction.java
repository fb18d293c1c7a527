package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="workitemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="actionId" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "actionId"})
@XmlRootElement(name = "performWorkflowAction")
public class PerformWorkflowAction {

	// The element name keeps the lowercase "item" from the schema. Renaming the field would change
	// the XML element name, because access is by field.
	@XmlElement(required = true)
	protected String workitemURI;
	// This is a primitive int, always sent, and 0 when never set.
	protected int actionId;

	/**
	 * Gets the value of the workitemURI property.
	 */
	public String getWorkitemURI() {
		return workitemURI;
	}

	/**
	 * Sets the value of the workitemURI property.
	 */
	public void setWorkitemURI(String value) {
		// The value is stored as given, with no null check.
		this.workitemURI = value;
	}

	/**
	 * Gets the value of the actionId property.
	 */
	public int getActionId() {
		return actionId;
	}

	/**
	 * Sets the value of the actionId property.
	 */
	public void setActionId(int value) {
		this.actionId = value;
	}

}
