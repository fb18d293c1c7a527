/*
 * Holds an SQL query and a baseline revision string, marshalled as the sqlQuery and
 * baselineRevision children of queryWikiPageUrisInBaselineBySQL, in that order. Both are plain
 * strings set separately, and nothing checks that either is present before marshalling.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sqlQuery", "baselineRevision" })
@XmlRootElement(name = "queryWikiPageUrisInBaselineBySQL")
public class QueryWikiPageUrisInBaselineBySQL {

    @XmlElement(required = true)
    protected String sqlQuery;
    // Kept as text, not parsed or validated as a revision here.
    @XmlElement(required = true)
    protected String baselineRevision;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String value) {
        this.sqlQuery = value;
    }

    public String getBaselineRevision() {
        return baselineRevision;
    }

    public void setBaselineRevision(String value) {
        this.baselineRevision = value;
    }

}
