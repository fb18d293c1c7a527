package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated WorkRecord children, with entries marshalled in list order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfWorkRecord", propOrder = {
        "workRecord"
})
public class ArrayOfWorkRecord {

    @XmlElement(name = "WorkRecord")
    protected List<WorkRecord> workRecord;

    /**
     * Gets the value of the workRecord property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the workRecord property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWorkRecord().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WorkRecord }
     * 
     * 
     */
    public List<WorkRecord> getWorkRecord() {
        // Allocated on first call, so an empty array reads back as an empty list and never as
        // null.
        if (workRecord == null) {
            workRecord = new ArrayList<WorkRecord>();
        }
        return this.workRecord;
    }

}
