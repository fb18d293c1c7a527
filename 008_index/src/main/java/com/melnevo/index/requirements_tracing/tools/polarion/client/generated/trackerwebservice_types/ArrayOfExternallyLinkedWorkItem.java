package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Each ExternallyLinkedWorkItem child maps to one list entry in document order, and the order is
 * kept as appended.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfExternallyLinkedWorkItem", propOrder = {
        "externallyLinkedWorkItem"
})
public class ArrayOfExternallyLinkedWorkItem {

    @XmlElement(name = "ExternallyLinkedWorkItem")
    protected List<ExternallyLinkedWorkItem> externallyLinkedWorkItem;

    /**
     * Gets the value of the externallyLinkedWorkItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the externallyLinkedWorkItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExternallyLinkedWorkItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExternallyLinkedWorkItem }
     * 
     * 
     */
    public List<ExternallyLinkedWorkItem> getExternallyLinkedWorkItem() {
        // Never returns null, so an empty result means no linked items were present.
        if (externallyLinkedWorkItem == null) {
            externallyLinkedWorkItem = new ArrayList<ExternallyLinkedWorkItem>();
        }
        return this.externallyLinkedWorkItem;
    }

}
