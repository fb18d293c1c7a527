package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper holding the URIs returned by getWikiPageUris. JAXB fills the list field
 * directly through field access.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWikiPageUrisReturn"
})
@XmlRootElement(name = "getWikiPageUrisResponse")
public class GetWikiPageUrisResponse {

    // Stays null until JAXB adds elements or the getter is called, so read it only through the
    // getter.
    @XmlElement(required = true)
    protected List<String> getWikiPageUrisReturn;

    /**
     * Gets the value of the getWikiPageUrisReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWikiPageUrisReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWikiPageUrisReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetWikiPageUrisReturn() {
        // Lazy creation means an empty or absent response still gives callers an empty list, never
        // null.
        if (getWikiPageUrisReturn == null) {
            getWikiPageUrisReturn = new ArrayList<>();
        }
        return this.getWikiPageUrisReturn;
    }

}
