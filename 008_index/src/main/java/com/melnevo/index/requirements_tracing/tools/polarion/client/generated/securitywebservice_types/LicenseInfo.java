package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for LicenseInfo complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="LicenseInfo">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="license" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="slots" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseInfo", propOrder = { "license", "slots" })
public class LicenseInfo {

	// Required and nillable together mean the element is always written, and a null value is sent
	// as xsi:nil rather than left out.
	@XmlElement(required = true, nillable = true)
	protected String license;
	// A primitive int cannot be null, so an absent slots element reads as 0 and 0 is always
	// written on output.
	protected int slots;

	/**
	 * Gets the value of the license property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicense() {
		// May return null when the element was sent as nil.
		return license;
	}

	/**
	 * Sets the value of the license property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLicense(String value) {
		this.license = value;
	}

	/**
	 * Gets the value of the slots property.
	 * 
	 */
	public int getSlots() {
		return slots;
	}

	/**
	 * Sets the value of the slots property.
	 * 
	 */
	public void setSlots(int value) {
		this.slots = value;
	}
}
