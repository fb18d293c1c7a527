/*
 * Wraps a single SQL query string as the queryWikiPageUrisBySQL element. The getter and setter
 * move the string through unchanged, and a null value leaves the sqlQuery child out of the XML.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "sqlQuery" })
@XmlRootElement(name = "queryWikiPageUrisBySQL")
public class QueryWikiPageUrisBySQL {

    @XmlElement(required = true)
    protected String sqlQuery;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String value) {
        this.sqlQuery = value;
    }

}
