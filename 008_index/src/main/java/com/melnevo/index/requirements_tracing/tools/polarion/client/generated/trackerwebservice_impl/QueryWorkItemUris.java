/*
 * Holds the two inputs of a queryWorkItemUris request, a query string and a sort string,
 * marshalled in that order under the queryWorkItemUris element. Both are stored exactly as passed
 * to their setters.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "query", "sort" })
@XmlRootElement(name = "queryWorkItemUris")
public class QueryWorkItemUris {

    @XmlElement(required = true)
    protected String query;
    // If this is left null, no sort element is written when marshalling.
    @XmlElement(required = true)
    protected String sort;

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

}
