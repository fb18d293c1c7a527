/*
 * Describes a queryWikiPagesBySQL request as an SQL query string plus a list of field names,
 * marshalled as sqlQuery followed by the repeated fields children.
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
@XmlType(name = "", propOrder = { "sqlQuery", "fields" })
@XmlRootElement(name = "queryWikiPagesBySQL")
public class QueryWikiPagesBySQL {

    @XmlElement(required = true)
    protected String sqlQuery;
    @XmlElement(required = true)
    protected List<String> fields;

    public String getSqlQuery() {
        return sqlQuery;
    }

    public void setSqlQuery(String value) {
        this.sqlQuery = value;
    }

    // The only access to the field-name list: it is created empty when null and returned live, so
    // entries are added to the request directly through it.
    public List<String> getFields() {
        if (fields == null) {
            fields = new ArrayList<String>();
        }
        return this.fields;
    }

}
