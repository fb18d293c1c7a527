/*
 * Holds the inputs of a queryWikiPageUris request: query and sort strings plus a result limit.
 * They are marshalled in the order query, sort, resultsLimit under the queryWikiPageUris root
 * element. Each value is set independently through its setter and stored as given.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "resultsLimit" })
@XmlRootElement(name = "queryWikiPageUris")
public class QueryWikiPageUris {

    // Stored as raw text; this class never parses the query.
    @XmlElement(required = true)
    protected String query;
    @XmlElement(required = true)
    protected String sort;
    // Primitive int, so it stays 0 unless setResultsLimit is called, and 0 is then marshalled like
    // any other value; negative numbers pass through unchecked.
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

    public int getResultsLimit() {
        return resultsLimit;
    }

    public void setResultsLimit(int value) {
        this.resultsLimit = value;
    }

}
