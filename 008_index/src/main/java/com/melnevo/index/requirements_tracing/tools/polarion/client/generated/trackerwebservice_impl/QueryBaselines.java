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
 *         &lt;element name="query" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="sort" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"query", "sort"})
@XmlRootElement(name = "queryBaselines")
public class QueryBaselines {

	// Both strings are required by the schema. Because access is by field, the field names are the
	// element names.
	@XmlElement(required = true)
	protected String query;

	// The propOrder fixes query before sort in the XML, so renaming either field also means
	// updating propOrder.
	@XmlElement(required = true)
	protected String sort;

	/**
	 * Gets the value of the query property.
	 */
	public String getQuery() {
		return query;
	}

	/**
	 * Sets the value of the query property.
	 */
	public void setQuery(String value) {
		// The value is stored as given. Its content is passed through to the service unchanged.
		this.query = value;
	}

	/**
	 * Gets the value of the sort property.
	 */
	public String getSort() {
		return sort;
	}

	/**
	 * Sets the value of the sort property.
	 */
	public void setSort(String value) {
		this.sort = value;
	}

}
