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
 *         &lt;element name="resultsLimit" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"query", "sort", "resultsLimit"})
@XmlRootElement(name = "queryModuleUris")
public class QueryModuleUris {

	// Field names must match the entries in propOrder and the schema element names. A mismatch
	// makes JAXB fail when it builds the context.
	@XmlElement(required = true)
	protected String query;

	@XmlElement(required = true)
	protected String sort;

	// This is a primitive int that defaults to 0 and is always marshalled. The type cannot express
	// "no limit given" as distinct from 0.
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
	 * Gets the value of the resultsLimit property.
	 */
	public int getResultsLimit() {
		return resultsLimit;
	}

	/**
	 * Sets the value of the resultsLimit property.
	 */
	public void setResultsLimit(int value) {
		// No range check is done here. Negative or zero limits are sent unchanged.
		this.resultsLimit = value;
	}

}
