/*
 * Maps queryWikiPagesInBaselineResponse to a list of WikiPage objects, one per repeated
 * queryWikiPagesInBaselineReturn child, kept in document order.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryWikiPagesInBaselineReturn" })
@XmlRootElement(name = "queryWikiPagesInBaselineResponse")
public class QueryWikiPagesInBaselineResponse {

    @XmlElement(required = true)
    protected List<WikiPage> queryWikiPagesInBaselineReturn;

    // Never yields null: an absent list becomes an empty ArrayList held in the field, and edits to
    // the returned list change the response itself.
    public List<WikiPage> getQueryWikiPagesInBaselineReturn() {
        if (queryWikiPagesInBaselineReturn == null) {
            queryWikiPagesInBaselineReturn = new ArrayList<WikiPage>();
        }
        return this.queryWikiPagesInBaselineReturn;
    }

}
