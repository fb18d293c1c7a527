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
 * Holds the Plan list from searchPlanTemplatesWithFields. Element order is the single return list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchPlanTemplatesWithFieldsReturn"
})
@XmlRootElement(name = "searchPlanTemplatesWithFieldsResponse")
public class SearchPlanTemplatesWithFieldsResponse {

    @XmlElement(required = true)
    protected List<Plan> searchPlanTemplatesWithFieldsReturn;

    /**
     * Gets the value of the searchPlanTemplatesWithFieldsReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchPlanTemplatesWithFieldsReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchPlanTemplatesWithFieldsReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plan }
     */
    public List<Plan> getSearchPlanTemplatesWithFieldsReturn() {
        // Created on first access, so an empty response and an untouched object both give an
        // empty, modifiable list and never null.
        if (searchPlanTemplatesWithFieldsReturn == null) {
            searchPlanTemplatesWithFieldsReturn = new ArrayList<Plan>();
        }
        return this.searchPlanTemplatesWithFieldsReturn;
    }

}
