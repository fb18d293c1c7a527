/*
 * Maps queryWikiPageUrisResponse to a list of strings filled from its repeated
 * queryWikiPageUrisReturn children.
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
@XmlType(name = "", propOrder = { "queryWikiPageUrisReturn" })
@XmlRootElement(name = "queryWikiPageUrisResponse")
public class QueryWikiPageUrisResponse {

    @XmlElement(required = true)
    protected List<String> queryWikiPageUrisReturn;

    // Lazily allocates the list, so an empty or unset response gives an empty list, and returns
    // the live field rather than a copy.
    public List<String> getQueryWikiPageUrisReturn() {
        if (queryWikiPageUrisReturn == null) {
            queryWikiPageUrisReturn = new ArrayList<String>();
        }
        return this.queryWikiPageUrisReturn;
    }

}
