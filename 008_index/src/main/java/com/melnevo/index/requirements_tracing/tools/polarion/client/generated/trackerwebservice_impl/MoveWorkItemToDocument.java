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
 *         &lt;element name="workItemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="documentURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parentWorkItemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="position" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *         &lt;element name="retainDocumentFlow" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workItemURI", "documentURI", "parentWorkItemURI", "position", "retainDocumentFlow"})
@XmlRootElement(name = "moveWorkItemToDocument")
public class MoveWorkItemToDocument {

	// The required flag takes effect only when marshalling is validated. Without validation, a
	// null value is simply left out of the XML, not rejected.
	@XmlElement(required = true)
	protected String workItemURI;

	@XmlElement(required = true)
	protected String documentURI;

	@XmlElement(required = true)
	protected String parentWorkItemURI;

	// This is a primitive, so it is always written, with 0 when never set. The type cannot tell an
	// unset position apart from an explicit 0.
	protected int position;

	// This is a primitive that is false unless set, so an unset flag is always sent as false.
	protected boolean retainDocumentFlow;

	/**
	 * Gets the value of the workItemURI property.
	 */
	public String getWorkItemURI() {
		return workItemURI;
	}

	/**
	 * Sets the value of the workItemURI property.
	 */
	public void setWorkItemURI(String value) {
		// The value is stored as given, with no check for null or URI format.
		this.workItemURI = value;
	}

	/**
	 * Gets the value of the documentURI property.
	 */
	public String getDocumentURI() {
		return documentURI;
	}

	/**
	 * Sets the value of the documentURI property.
	 */
	public void setDocumentURI(String value) {
		this.documentURI = value;
	}

	/**
	 * Gets the value of the parentWorkItemURI property.
	 */
	public String getParentWorkItemURI() {
		return parentWorkItemURI;
	}

	/**
	 * Sets the value of the parentWorkItemURI property.
	 */
	public void setParentWorkItemURI(String value) {
		this.parentWorkItemURI = value;
	}

	/**
	 * Gets the value of the position property.
	 */
	public int getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 */
	public void setPosition(int value) {
		this.position = value;
	}

	/**
	 * Gets the value of the retainDocumentFlow property.
	 */
	public boolean isRetainDocumentFlow() {
		return retainDocumentFlow;
	}

	/**
	 * Sets the value of the retainDocumentFlow property.
	 */
	public void setRetainDocumentFlow(boolean value) {
		this.retainDocumentFlow = value;
	}

}
