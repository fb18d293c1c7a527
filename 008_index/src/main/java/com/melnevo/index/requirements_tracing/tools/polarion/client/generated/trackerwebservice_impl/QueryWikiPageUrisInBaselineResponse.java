/*
 * Maps queryWikiPageUrisInBaselineResponse to a list of strings, one per repeated
 * queryWikiPageUrisInBaselineReturn child, read in document order.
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
@XmlType(name = "", propOrder = { "queryWikiPageUrisInBaselineReturn" })
@XmlRootElement(name = "queryWikiPageUrisInBaselineResponse")
public class QueryWikiPageUrisInBaselineResponse {

    @XmlElement(required = true)
    protected List<String> queryWikiPageUrisInBaselineReturn;

    // Never returns null: a missing list is replaced by an empty ArrayList that is kept in the
    // field, and every later call sees that same list.
    public List<String> getQueryWikiPageUrisInBaselineReturn() {
        if (queryWikiPageUrisInBaselineReturn == null) {
            queryWikiPageUrisInBaselineReturn = new ArrayList<String>();
        }
        return this.queryWikiPageUrisInBaselineReturn;
    }

}
