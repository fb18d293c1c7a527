/*
 * Maps queryWikiPageUrisBySQLResponse to a list of strings, one entry per repeated
 * queryWikiPageUrisBySQLReturn child, in the order they appear.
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
@XmlType(name = "", propOrder = { "queryWikiPageUrisBySQLReturn" })
@XmlRootElement(name = "queryWikiPageUrisBySQLResponse")
public class QueryWikiPageUrisBySQLResponse {

    @XmlElement(required = true)
    protected List<String> queryWikiPageUrisBySQLReturn;

    // Substitutes a new empty list when the field is null, so a reply with no children yields size
    // 0 rather than null. Repeated calls return the same instance.
    public List<String> getQueryWikiPageUrisBySQLReturn() {
        if (queryWikiPageUrisBySQLReturn == null) {
            queryWikiPageUrisBySQLReturn = new ArrayList<String>();
        }
        return this.queryWikiPageUrisBySQLReturn;
    }

}
