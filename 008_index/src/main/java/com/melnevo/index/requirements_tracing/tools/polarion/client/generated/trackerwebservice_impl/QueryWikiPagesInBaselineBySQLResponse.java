/*
 * Maps queryWikiPagesInBaselineBySQLResponse to a list of WikiPage objects taken from its repeated
 * queryWikiPagesInBaselineBySQLReturn children, the element's only content.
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
@XmlType(name = "", propOrder = { "queryWikiPagesInBaselineBySQLReturn" })
@XmlRootElement(name = "queryWikiPagesInBaselineBySQLResponse")
public class QueryWikiPagesInBaselineBySQLResponse {

    @XmlElement(required = true)
    protected List<WikiPage> queryWikiPagesInBaselineBySQLReturn;

    // If unmarshalling left the field null, it is set here to a new empty list, which is both
    // stored and returned. Callers therefore always get a usable list, and each call yields the
    // same instance.
    public List<WikiPage> getQueryWikiPagesInBaselineBySQLReturn() {
        if (queryWikiPagesInBaselineBySQLReturn == null) {
            queryWikiPagesInBaselineBySQLReturn = new ArrayList<WikiPage>();
        }
        return this.queryWikiPagesInBaselineBySQLReturn;
    }

}
