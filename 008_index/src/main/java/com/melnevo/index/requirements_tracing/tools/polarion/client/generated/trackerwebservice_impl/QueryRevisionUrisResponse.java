/*
 * Maps the queryRevisionUrisResponse element to a list of strings, one per repeated
 * queryRevisionUrisReturn child, kept in document order.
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
@XmlType(name = "", propOrder = { "queryRevisionUrisReturn" })
@XmlRootElement(name = "queryRevisionUrisResponse")
public class QueryRevisionUrisResponse {

    @XmlElement(required = true)
    protected List<String> queryRevisionUrisReturn;

    // Creates the list on first call when unmarshalling found no children, so an empty reply reads
    // as an empty list. Each call returns that same live list.
    public List<String> getQueryRevisionUrisReturn() {
        if (queryRevisionUrisReturn == null) {
            queryRevisionUrisReturn = new ArrayList<String>();
        }
        return this.queryRevisionUrisReturn;
    }

}
