package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Represents PDF properties to be used for generating PDF file
 * <p>
 * Java class for PdfProperties complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="PdfProperties"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="paperSize" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="orientation" type="{http://www.w3.org/2001/XMLSchema}string"/&gt;
 *         &lt;element name="fitToPageWidth" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="generateBookmarks" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="includeHeaderFooter" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="repeatTableHeaders" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PdfProperties", propOrder = { "paperSize", "orientation", "fitToPageWidth", "generateBookmarks",
		"includeHeaderFooter", "repeatTableHeaders" })
public class PdfProperties {

	// The element is marked required, so the schema generated from this class declares it
	// mandatory; a null value still marshals without complaint unless validation is turned on.
	@XmlElement(required = true)
	protected String paperSize;
	// Orientation is also a required plain string; the class itself does no check on which values
	// are accepted.
	@XmlElement(required = true)
	protected String orientation;
	// The primitive booleans here and below default to false and can never be null, so an absent
	// element cannot be told apart from an explicit false.
	protected boolean fitToPageWidth;
	protected boolean generateBookmarks;
	protected boolean includeHeaderFooter;
	protected boolean repeatTableHeaders;

	/**
	 * Gets the value of the paperSize property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getPaperSize() {
		return paperSize;
	}

	/**
	 * Sets the value of the paperSize property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setPaperSize(String value) {
		this.paperSize = value;
	}

	/**
	 * Gets the value of the orientation property.
	 *
	 * @return possible object is {@link String }
	 */
	public String getOrientation() {
		return orientation;
	}

	/**
	 * Sets the value of the orientation property.
	 *
	 * @param value
	 *            allowed object is {@link String }
	 */
	public void setOrientation(String value) {
		this.orientation = value;
	}

	/**
	 * Gets the value of the fitToPageWidth property.
	 */
	public boolean isFitToPageWidth() {
		// Returns false when the property was never set or the element was absent.
		return fitToPageWidth;
	}

	/**
	 * Sets the value of the fitToPageWidth property.
	 */
	public void setFitToPageWidth(boolean value) {
		this.fitToPageWidth = value;
	}

	/**
	 * Gets the value of the generateBookmarks property.
	 */
	public boolean isGenerateBookmarks() {
		return generateBookmarks;
	}

	/**
	 * Sets the value of the generateBookmarks property.
	 */
	public void setGenerateBookmarks(boolean value) {
		this.generateBookmarks = value;
	}

	/**
	 * Gets the value of the includeHeaderFooter property.
	 */
	public boolean isIncludeHeaderFooter() {
		return includeHeaderFooter;
	}

	/**
	 * Sets the value of the includeHeaderFooter property.
	 */
	public void setIncludeHeaderFooter(boolean value) {
		this.includeHeaderFooter = value;
	}

	/**
	 * Gets the value of the repeatTableHeaders property.
	 */
	public boolean isRepeatTableHeaders() {
		return repeatTableHeaders;
	}

	/**
	 * Sets the value of the repeatTableHeaders property.
	 */
	public void setRepeatTableHeaders(boolean value) {
		this.repeatTableHeaders = value;
	}

}
