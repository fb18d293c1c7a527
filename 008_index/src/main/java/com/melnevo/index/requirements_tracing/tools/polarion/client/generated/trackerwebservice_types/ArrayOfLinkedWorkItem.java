package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated LinkedWorkItem children, kept in document order, and changes made through the getter
 * are marshalled directly.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfLinkedWorkItem", propOrder = {
        "linkedWorkItem"
})
public class ArrayOfLinkedWorkItem {

    @XmlElement(name = "LinkedWorkItem")
    protected List<LinkedWorkItem> linkedWorkItem;

    /**
     * Gets the value of the linkedWorkItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the linkedWorkItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLinkedWorkItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LinkedWorkItem }
     * 
     * 
     */
    public List<LinkedWorkItem> getLinkedWorkItem() {
        // An empty array element and a missing one both read back as an empty list.
        if (linkedWorkItem == null) {
            linkedWorkItem = new ArrayList<LinkedWorkItem>();
        }
        return this.linkedWorkItem;
    }

}
