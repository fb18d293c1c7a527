/*
 * Maps queryWikiPageUrisInBaselineBySQLResponse to a list of strings built from its repeated
 * queryWikiPageUrisInBaselineBySQLReturn children, which is the element's only content.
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
@XmlType(name = "", propOrder = { "queryWikiPageUrisInBaselineBySQLReturn" })
@XmlRootElement(name = "queryWikiPageUrisInBaselineBySQLResponse")
public class QueryWikiPageUrisInBaselineBySQLResponse {

    @XmlElement(required = true)
    protected List<String> queryWikiPageUrisInBaselineBySQLReturn;

    // On first access with a null field, stores and returns a new empty list. Afterwards the same
    // list comes back, so items added to it become part of this response object.
    public List<String> getQueryWikiPageUrisInBaselineBySQLReturn() {
        if (queryWikiPageUrisInBaselineBySQLReturn == null) {
            queryWikiPageUrisInBaselineBySQLReturn = new ArrayList<String>();
        }
        return this.queryWikiPageUrisInBaselineBySQLReturn;
    }

}
