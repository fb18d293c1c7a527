/*
 * Describes an addLinkedOslcItem request with four child elements written in this order: the work
 * item URI, the URI of the linked item, the link role and a label. The role is an EnumOptionId
 * rather than a string, so its form comes from that type's binding. JAXB marshals the object under
 * a root addLinkedOslcItem element once the caller has set the fields.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "linkedOslcItemURI", "role", "label"})
@XmlRootElement(name = "addLinkedOslcItem")
public class AddLinkedOslcItem {

    @XmlElement(required = true)
    protected String workitemURI;
    @XmlElement(required = true)
    protected String linkedOslcItemURI;
    // The link role is passed as an EnumOptionId object; a null here drops the element from the
    // request.
    @XmlElement(required = true)
    protected EnumOptionId role;
    // The label is sent last, after the role, because propOrder fixes the element order in the
    // XML.
    @XmlElement(required = true)
    protected String label;

    public String getWorkitemURI() {
        return workitemURI;
    }

    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    public String getLinkedOslcItemURI() {
        return linkedOslcItemURI;
    }

    public void setLinkedOslcItemURI(String value) {
        this.linkedOslcItemURI = value;
    }

    public EnumOptionId getRole() {
        return role;
    }

    public void setRole(EnumOptionId value) {
        this.role = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String value) {
        this.label = value;
    }

}
