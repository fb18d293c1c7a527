/*
 * Maps queryWikiPagesBySQLResponse to a list of WikiPage objects, one for each repeated
 * queryWikiPagesBySQLReturn child, unmarshalled into the field through field access.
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
@XmlType(name = "", propOrder = { "queryWikiPagesBySQLReturn" })
@XmlRootElement(name = "queryWikiPagesBySQLResponse")
public class QueryWikiPagesBySQLResponse {

    @XmlElement(required = true)
    protected List<WikiPage> queryWikiPagesBySQLReturn;

    // Replaces a null field with a stored empty list, so a reply without pages reads as size 0.
    // Later calls return that same list, and changes to it are kept.
    public List<WikiPage> getQueryWikiPagesBySQLReturn() {
        if (queryWikiPagesBySQLReturn == null) {
            queryWikiPagesBySQLReturn = new ArrayList<WikiPage>();
        }
        return this.queryWikiPagesBySQLReturn;
    }

}
