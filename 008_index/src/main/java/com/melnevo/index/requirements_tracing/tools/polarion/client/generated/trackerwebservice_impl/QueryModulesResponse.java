/*
 * Maps the queryModulesResponse XML element to an object whose only content is a repeated list of
 * Module values. With field access, JAXB fills the list field directly while unmarshalling.
 * Callers read it through the getter, which never returns null.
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
@XmlType(name = "", propOrder = { "queryModulesReturn" })
@XmlRootElement(name = "queryModulesResponse")
public class QueryModulesResponse {

    // Declared required in the mapping, but a reply with no Module children still leaves this
    // field null until the getter first runs.
    @XmlElement(required = true)
    protected List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> queryModulesReturn;

    // Returns the stored list, not a copy, so anything added here is marshalled with the object;
    // there is no setter, so this is the only way to fill it.
    public List<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module> getQueryModulesReturn() {
        if (queryModulesReturn == null) {
            queryModulesReturn = new ArrayList<com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module>();
        }
        return this.queryModulesReturn;
    }

}
