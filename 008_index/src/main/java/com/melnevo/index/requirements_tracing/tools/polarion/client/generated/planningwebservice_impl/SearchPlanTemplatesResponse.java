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
 * Wraps the Plan list returned by the searchPlanTemplates call.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "searchPlanTemplatesReturn"
})
@XmlRootElement(name = "searchPlanTemplatesResponse")
public class SearchPlanTemplatesResponse {

    // No setter exists. Callers fill or read this list only through the getter, which returns the
    // same instance.
    @XmlElement(required = true)
    protected List<Plan> searchPlanTemplatesReturn;

    /**
     * Gets the value of the searchPlanTemplatesReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the searchPlanTemplatesReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSearchPlanTemplatesReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Plan }
     */
    public List<Plan> getSearchPlanTemplatesReturn() {
        // Lazy creation means callers never see null, even when the response had no elements. An
        // empty result gives an empty list.
        if (searchPlanTemplatesReturn == null) {
            searchPlanTemplatesReturn = new ArrayList<Plan>();
        }
        return this.searchPlanTemplatesReturn;
    }

}
