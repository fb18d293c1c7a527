package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated LinkedOslcResource elements, and the returned list is the stored field itself, not a
 * copy.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLinkedOslcResource", propOrder = {
        "linkedOslcResource"
})
public class ArrayOfLinkedOslcResource {

    @XmlElement(name = "LinkedOslcResource")
    protected List<LinkedOslcResource> linkedOslcResource;

    /**
     * Gets the value of the linkedOslcResource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the linkedOslcResource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLinkedOslcResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LinkedOslcResource }
     * 
     * 
     */
    public List<LinkedOslcResource> getLinkedOslcResource() {
        // Created on demand, so callers never need to check for null before adding.
        if (linkedOslcResource == null) {
            linkedOslcResource = new ArrayList<LinkedOslcResource>();
        }
        return this.linkedOslcResource;
    }

}
