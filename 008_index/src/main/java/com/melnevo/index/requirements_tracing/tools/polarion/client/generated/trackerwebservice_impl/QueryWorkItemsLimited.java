/*
 * Holds the request for a capped work-item query, bound to the queryWorkItemsLimited XML element
 * through Jakarta XML Binding. A caller sets the query and sort strings, adds field names to the
 * list and sets the result cap. The binding layer reads the fields directly and writes them as
 * child elements in propOrder sequence.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "fields", "resultsLimit" })
@XmlRootElement(name = "queryWorkItemsLimited")
public class QueryWorkItemsLimited {

	@XmlElement(required = true)
	protected String query;
	@XmlElement(required = true)
	protected String sort;
	@XmlElement(required = true)
	protected List<String> fields;
	// This is a primitive int, so it is always written and reads as 0 when never set.
	protected int resultsLimit;

	public String getQuery() {
		return query;
	}

	public void setQuery(String value) {
		this.query = value;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String value) {
		this.sort = value;
	}

	// Creates the list on first access and returns that same stored instance, so names a caller
	// adds are what gets sent; there is no setter.
	public List<String> getFields() {
		if (fields == null) {
			fields = new ArrayList<String>();
		}
		return this.fields;
	}

	public int getResultsLimit() {
		return resultsLimit;
	}

	public void setResultsLimit(int value) {
		this.resultsLimit = value;
	}

}
