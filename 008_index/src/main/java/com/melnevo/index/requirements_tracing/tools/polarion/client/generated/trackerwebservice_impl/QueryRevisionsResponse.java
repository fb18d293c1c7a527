/*
 * Maps queryRevisionsResponse to a list of Revision objects, its only content. Revision is
 * imported from the shared types package, not from trackerwebservice_types like Module and
 * WikiPage elsewhere in this package.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Revision;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "queryRevisionsReturn" })
@XmlRootElement(name = "queryRevisionsResponse")
public class QueryRevisionsResponse {

    @XmlElement(required = true)
    protected List<Revision> queryRevisionsReturn;

    // Lazily creates the list so callers never see null, even if unmarshalling never set the
    // field. Later edits to the returned list change the object itself.
    public List<Revision> getQueryRevisionsReturn() {
        if (queryRevisionsReturn == null) {
            queryRevisionsReturn = new ArrayList<Revision>();
        }
        return this.queryRevisionsReturn;
    }

}
