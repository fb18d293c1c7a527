package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.ArrayOfstring;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for Table complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 *
 * <pre>
 * &lt;complexType name="Table"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="keys" type="{http://ws.polarion.com/types}ArrayOfstring"/&gt;
 *         &lt;element name="rows" type="{http://ws.polarion.com/TrackerWebService-impl/types}ArrayOfRow"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Table", propOrder = { "keys", "rows" })
public class Table {

	// Keys and rows are separate arrays, and this class does nothing to make the number of keys
	// match the number of values in each row.
	protected ArrayOfstring keys;
	// Null when the rows element is absent; a table with no rows may also come as an empty array,
	// and callers should handle both.
	protected ArrayOfRow rows;

	/**
	 * Gets the value of the keys property.
	 *
	 * @return possible object is {@link ArrayOfstring }
	 */
	public ArrayOfstring getKeys() {
		return keys;
	}

	/**
	 * Sets the value of the keys property.
	 *
	 * @param value
	 *            allowed object is {@link ArrayOfstring }
	 */
	public void setKeys(ArrayOfstring value) {
		this.keys = value;
	}

	/**
	 * Gets the value of the rows property.
	 *
	 * @return possible object is {@link ArrayOfRow }
	 */
	public ArrayOfRow getRows() {
		return rows;
	}

	/**
	 * Sets the value of the rows property.
	 *
	 * @param value
	 *            allowed object is {@link ArrayOfRow }
	 */
	public void setRows(ArrayOfRow value) {
		this.rows = value;
	}

}
