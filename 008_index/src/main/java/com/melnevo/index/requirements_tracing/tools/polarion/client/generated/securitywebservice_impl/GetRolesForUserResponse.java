package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper class for data transfer of a getRolesForUserReturn list of String data.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getRolesForUserReturn"
})
@XmlRootElement(name = "getRolesForUserResponse")
public class GetRolesForUserResponse {

    // Each list entry is written as its own repeated getRolesForUserReturn element, in list order.
    @XmlElement(required = true)
    protected List<String> getRolesForUserReturn;

    /**
     * Gets the value of the getRolesForUserReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getRolesForUserReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetRolesForUserReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetRolesForUserReturn() {
        // Lazy creation means callers never see null, even when the response held no role
        // elements; an empty list and a missing element look the same.
        if (getRolesForUserReturn == null) {
            getRolesForUserReturn = new ArrayList<>();
        }
        // The live list is returned, so additions by the caller change what this object marshals.
        return this.getRolesForUserReturn;
    }

}
