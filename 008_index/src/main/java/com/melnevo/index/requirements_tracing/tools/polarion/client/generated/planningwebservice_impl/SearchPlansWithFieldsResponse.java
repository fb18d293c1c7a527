package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types.Plan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Plan list returned by searchPlansWithFields.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchPlansWithFieldsReturn"
})
@XmlRootElement(name = "searchPlansWithFieldsResponse")
public class SearchPlansWithFieldsResponse {

    @XmlElement(required = true)
    protected List<Plan> searchPlansWithFieldsReturn;

    /**
     * Gets the value of the searchPlansWithFieldsReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchPlansWithFieldsReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchPlansWithFieldsReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plan }
     */
    public List<Plan> getSearchPlansWithFieldsReturn() {
        // Never returns null. An absent return element gives a new empty list that later calls
        // share.
        if (searchPlansWithFieldsReturn == null) {
            searchPlansWithFieldsReturn = new ArrayList<Plan>();
        }
        return this.searchPlansWithFieldsReturn;
    }

}
