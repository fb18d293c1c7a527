package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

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
 *         &lt;element name="fields" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         &lt;element name="resultsLimit" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"query", "sort", "fields", "resultsLimit"})
@XmlRootElement(name = "queryModules")
public class QueryModules {

	// Field names double as element names, and their order must match propOrder: query, sort,
	// fields, resultsLimit.
	@XmlElement(required = true)
	protected String query;

	@XmlElement(required = true)
	protected String sort;

	// Required with maxOccurs unbounded, yet left null until the getter creates it. If it stays
	// null, no fields elements are written at all.
	@XmlElement(required = true)
	protected List<String> fields;

	// This is a primitive that is always sent, 0 when unset. It follows fields in the XML because
	// of propOrder.
	protected int resultsLimit;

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

	/**
	 * Gets the value of the fields property.
	 *
	 * <p>This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the fields property.
	 *
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getFields().add(newItem);
	 * </pre>
	 *
	 *
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 */
	public List<String> getFields() {
		// The list is created on first access, so adding field names works on a fresh request
		// without any setup.
		if (fields == null) {
			fields = new ArrayList<>();
		}
		// This is the live list. Add field names to it directly, because there is no setter.
		return this.fields;
	}

	/**
	 * Gets the value of the resultsLimit property.
	 */
	public int getResultsLimit() {
		return resultsLimit;
	}

	/**
	 * Sets the value of the resultsLimit property.
	 */
	public void setResultsLimit(int value) {
		// The value is not validated. Zero or negative values are sent as they are.
		this.resultsLimit = value;
	}

}
