package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice.ArrayOfTns3LicenseInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for ProductLicense complex type.
 *
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="ProductLicense">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="concurrentLicenseData" type="{http://ws.polarion.com/SecurityWebService}ArrayOfLicenseInfo" nillable="true"/>
 *         &lt;element name="customerCompany" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="customerEmail" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="customerName" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="dateCreated" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="expirationDate" type="{http://www.w3.org/2001/XMLSchema}dateTime" nillable="true"/>
 *         &lt;element name="generatedBy" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="ipAddress" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="licenseFormat" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="licenseProfile" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="macAddress" type="{http://www.w3.org/2001/XMLSchema}string" nillable="true"/>
 *         &lt;element name="namedLicenseData" type="{http://ws.polarion.com/SecurityWebService}ArrayOfLicenseInfo" nillable="true"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProductLicense", propOrder = { "concurrentLicenseData",
		"customerCompany", "customerEmail", "customerName", "dateCreated",
		"expirationDate", "generatedBy", "ipAddress", "licenseFormat",
		"licenseProfile", "macAddress", "namedLicenseData" })
public class ProductLicense {

	// Required and nillable: the element is always marshalled, and null becomes xsi:nil, so
	// readers must expect null rather than an empty array.
	@XmlElement(required = true, nillable = true)
	protected ArrayOfTns3LicenseInfo concurrentLicenseData;
	// Every String field below follows the same rule: always present in the XML, null when the
	// element is nil.
	@XmlElement(required = true, nillable = true)
	protected String customerCompany;
	@XmlElement(required = true, nillable = true)
	protected String customerEmail;
	@XmlElement(required = true, nillable = true)
	protected String customerName;
	// XmlSchemaType forces the xs:dateTime lexical form; without it the calendar could be written
	// in a different XML date format.
	@XmlElement(required = true, nillable = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar dateCreated;
	// A nil expiration date reads back as null, so callers must check for null before comparing
	// dates.
	@XmlElement(required = true, nillable = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar expirationDate;
	@XmlElement(required = true, nillable = true)
	protected String generatedBy;
	@XmlElement(required = true, nillable = true)
	protected String ipAddress;
	@XmlElement(required = true, nillable = true)
	protected String licenseFormat;
	@XmlElement(required = true, nillable = true)
	protected String licenseProfile;
	@XmlElement(required = true, nillable = true)
	protected String macAddress;
	// Named and concurrent license data share one array type, and either may be null independently
	// of the other.
	@XmlElement(required = true, nillable = true)
	protected ArrayOfTns3LicenseInfo namedLicenseData;

	/**
	 * Gets the value of the concurrentLicenseData property.
	 * 
	 * @return possible object is {@link ArrayOfTns3LicenseInfo }
	 * 
	 */
	public ArrayOfTns3LicenseInfo getConcurrentLicenseData() {
		// Returns the held reference itself, so changes made by the caller show up in this object.
		return concurrentLicenseData;
	}

	/**
	 * Sets the value of the concurrentLicenseData property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfTns3LicenseInfo }
	 * 
	 */
	public void setConcurrentLicenseData(ArrayOfTns3LicenseInfo value) {
		this.concurrentLicenseData = value;
	}

	/**
	 * Gets the value of the customerCompany property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCustomerCompany() {
		return customerCompany;
	}

	/**
	 * Sets the value of the customerCompany property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCustomerCompany(String value) {
		this.customerCompany = value;
	}

	/**
	 * Gets the value of the customerEmail property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCustomerEmail() {
		return customerEmail;
	}

	/**
	 * Sets the value of the customerEmail property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCustomerEmail(String value) {
		this.customerEmail = value;
	}

	/**
	 * Gets the value of the customerName property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCustomerName() {
		return customerName;
	}

	/**
	 * Sets the value of the customerName property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCustomerName(String value) {
		this.customerName = value;
	}

	/**
	 * Gets the value of the dateCreated property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getDateCreated() {
		return dateCreated;
	}

	/**
	 * Sets the value of the dateCreated property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setDateCreated(XMLGregorianCalendar value) {
		this.dateCreated = value;
	}

	/**
	 * Gets the value of the expirationDate property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Sets the value of the expirationDate property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setExpirationDate(XMLGregorianCalendar value) {
		this.expirationDate = value;
	}

	/**
	 * Gets the value of the generatedBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getGeneratedBy() {
		return generatedBy;
	}

	/**
	 * Sets the value of the generatedBy property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setGeneratedBy(String value) {
		this.generatedBy = value;
	}

	/**
	 * Gets the value of the ipAddress property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * Sets the value of the ipAddress property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setIpAddress(String value) {
		this.ipAddress = value;
	}

	/**
	 * Gets the value of the licenseFormat property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicenseFormat() {
		return licenseFormat;
	}

	/**
	 * Sets the value of the licenseFormat property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLicenseFormat(String value) {
		this.licenseFormat = value;
	}

	/**
	 * Gets the value of the licenseProfile property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getLicenseProfile() {
		return licenseProfile;
	}

	/**
	 * Sets the value of the licenseProfile property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setLicenseProfile(String value) {
		this.licenseProfile = value;
	}

	/**
	 * Gets the value of the macAddress property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getMacAddress() {
		return macAddress;
	}

	/**
	 * Sets the value of the macAddress property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setMacAddress(String value) {
		this.macAddress = value;
	}

	/**
	 * Gets the value of the namedLicenseData property.
	 * 
	 * @return possible object is {@link ArrayOfTns3LicenseInfo }
	 * 
	 */
	public ArrayOfTns3LicenseInfo getNamedLicenseData() {
		return namedLicenseData;
	}

	/**
	 * Sets the value of the namedLicenseData property.
	 * 
	 * @param value
	 *            allowed object is {@link ArrayOfTns3LicenseInfo }
	 * 
	 */
	public void setNamedLicenseData(ArrayOfTns3LicenseInfo value) {
		this.namedLicenseData = value;
	}
}
