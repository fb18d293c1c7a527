package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated PriorityOptionId children, and appending to the returned list is the only way to
 * populate it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPriorityOptionId", propOrder = {
        "priorityOptionId"
})
public class ArrayOfPriorityOptionId {

    @XmlElement(name = "PriorityOptionId")
    protected List<PriorityOptionId> priorityOptionId;

    /**
     * Gets the value of the priorityOptionId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the priorityOptionId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPriorityOptionId().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PriorityOptionId }
     * 
     * 
     */
    public List<PriorityOptionId> getPriorityOptionId() {
        // Returns an empty list instead of null when no elements were read.
        if (priorityOptionId == null) {
            priorityOptionId = new ArrayList<PriorityOptionId>();
        }
        return this.priorityOptionId;
    }

}
