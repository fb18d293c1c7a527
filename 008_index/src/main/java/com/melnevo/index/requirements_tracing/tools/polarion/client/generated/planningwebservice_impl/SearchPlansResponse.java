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
 * Wraps the Plan list returned by searchPlans. No setter exists, so the list is only reached
 * through its getter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchPlansReturn"
})
@XmlRootElement(name = "searchPlansResponse")
public class SearchPlansResponse {

    @XmlElement(required = true)
    protected List<Plan> searchPlansReturn;

    /**
     * Gets the value of the searchPlansReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchPlansReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchPlansReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plan }
     */
    public List<Plan> getSearchPlansReturn() {
        // Ensures a non-null list even when the response carried no plans. Changes made to it stay
        // in this object.
        if (searchPlansReturn == null) {
            searchPlansReturn = new ArrayList<Plan>();
        }
        return this.searchPlansReturn;
    }

}
