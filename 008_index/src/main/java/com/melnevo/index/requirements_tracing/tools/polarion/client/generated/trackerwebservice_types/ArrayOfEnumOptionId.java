package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated EnumOptionId elements, and elements added to the returned live list are what get
 * marshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfEnumOptionId", propOrder = {
        "enumOptionId"
})
public class ArrayOfEnumOptionId {

    @XmlElement(name = "EnumOptionId")
    protected List<EnumOptionId> enumOptionId;

    /**
     * Gets the value of the enumOptionId property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the enumOptionId property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEnumOptionId().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOptionId }
     * 
     * 
     */
    public List<EnumOptionId> getEnumOptionId() {
        // Creates the list on first access, so even a read call turns a null field into an empty
        // list.
        if (enumOptionId == null) {
            enumOptionId = new ArrayList<EnumOptionId>();
        }
        return this.enumOptionId;
    }

}
