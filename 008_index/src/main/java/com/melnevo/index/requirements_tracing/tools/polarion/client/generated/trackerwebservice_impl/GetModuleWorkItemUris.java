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
 *         &lt;element name="moduleURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="parentWorkItemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="deep" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "moduleURI", "parentWorkItemURI", "deep" })
@XmlRootElement(name = "getModuleWorkItemUris")
public class GetModuleWorkItemUris {

	// JAXB writes this element even when the field is null, since required only affects schema
	// generation and is not checked when marshalling, so callers must set it before sending.
	@XmlElement(required = true)
	protected String moduleURI;
	// Placed after moduleURI because propOrder fixes the element order the schema sequence
	// expects; reordering the fields alone does not change that order.
	@XmlElement(required = true)
	protected String parentWorkItemURI;
	// A primitive, so an unset value is sent as false and an absent element reads back as false;
	// it cannot be told apart from an explicit false.
	protected boolean deep;

	/**
	 * Gets the value of the moduleURI property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getModuleURI() {
		// Returns null until set or unmarshalled; no default is supplied.
		return moduleURI;
	}

	/**
	 * Sets the value of the moduleURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setModuleURI(String value) {
		// Stores the reference as given, with no check on null or empty values.
		this.moduleURI = value;
	}

	/**
	 * Gets the value of the parentWorkItemURI property.
	 *
	 * @return possible object is {@link String }
	 *
	 */
	public String getParentWorkItemURI() {
		return parentWorkItemURI;
	}

	/**
	 * Sets the value of the parentWorkItemURI property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 *
	 */
	public void setParentWorkItemURI(String value) {
		// Accepts null; the marshalled request then carries no usable parent value even though the
		// schema marks it required.
		this.parentWorkItemURI = value;
	}

	/**
	 * Gets the value of the deep property.
	 *
	 */
	public boolean isDeep() {
		// Defaults to false on a fresh instance.
		return deep;
	}

	/**
	 * Sets the value of the deep property.
	 *
	 */
	public void setDeep(boolean value) {
		this.deep = value;
	}

}
