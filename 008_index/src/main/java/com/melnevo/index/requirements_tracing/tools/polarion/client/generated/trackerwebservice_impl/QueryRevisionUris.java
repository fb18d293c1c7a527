/*
 * Carries the three inputs of a queryRevisionUris request: a query string, a sort string and a
 * flag. They are marshalled as child elements in the order query, sort, includeInternal. The
 * object starts empty and is filled through its setters, none of which check their argument.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort", "includeInternal" })
@XmlRootElement(name = "queryRevisionUris")
public class QueryRevisionUris {

    // A null query is simply left out of the marshalled XML, despite the required flag.
    @XmlElement(required = true)
    protected String query;
    @XmlElement(required = true)
    protected String sort;
    // Primitive, so it reads false unless set and is always written, unlike the two strings, which
    // are omitted while null.
    protected boolean includeInternal;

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

    public boolean isIncludeInternal() {
        return includeInternal;
    }

    public void setIncludeInternal(boolean value) {
        this.includeInternal = value;
    }

}
