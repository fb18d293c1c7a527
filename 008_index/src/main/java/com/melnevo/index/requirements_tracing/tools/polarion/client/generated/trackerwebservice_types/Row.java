package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfText;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Row complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="Row"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="values" type="{http://ws.polarion.com/types}ArrayOfText"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Row", propOrder = { "values" })
public class Row {

	// Null when the values element is absent, which is not the same as a row that has no values.
	protected ArrayOfText values;

	/**
	 * Gets the value of the values property.
	 *
	 * @return possible object is {@link ArrayOfText }
	 */
	public ArrayOfText getValues() {
		return values;
	}

	/**
	 * Sets the value of the values property.
	 *
	 * @param value
	 *            allowed object is {@link ArrayOfText }
	 */
	public void setValues(ArrayOfText value) {
		this.values = value;
	}

}
