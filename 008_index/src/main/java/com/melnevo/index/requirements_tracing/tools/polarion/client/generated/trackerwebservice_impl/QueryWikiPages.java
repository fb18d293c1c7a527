/*
 * Describes a queryWikiPages request: query and sort strings, a list of field names and an integer
 * result limit. These are marshalled as children in the order query, sort, fields, resultsLimit.
 * The scalars go through setters, while the names are appended to the list that getFields returns,
 * since that list has no setter.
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
@XmlRootElement(name = "queryWikiPages")
public class QueryWikiPages {

    @XmlElement(required = true)
    protected String query;
    @XmlElement(required = true)
    protected String sort;
    // Each string becomes one repeated fields child; the list stays null until getFields is
    // called, and while null no fields element is written.
    @XmlElement(required = true)
    protected List<String> fields;
    // Primitive, so an unset limit is sent as 0.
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

    // Creates the list on first use and hands back the stored instance, so callers add names with
    // getFields().add(...).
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
