/*
 * Maps queryWikiPagesResponse to a list of WikiPage objects read from its repeated
 * queryWikiPagesReturn children.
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
@XmlType(name = "", propOrder = { "queryWikiPagesReturn" })
@XmlRootElement(name = "queryWikiPagesResponse")
public class QueryWikiPagesResponse {

    @XmlElement(required = true)
    protected List<WikiPage> queryWikiPagesReturn;

    // Lazily builds the list so an empty reply gives an empty list rather than null. The list
    // returned is the stored field, not a copy.
    public List<WikiPage> getQueryWikiPagesReturn() {
        if (queryWikiPagesReturn == null) {
            queryWikiPagesReturn = new ArrayList<WikiPage>();
        }
        return this.queryWikiPagesReturn;
    }

}
