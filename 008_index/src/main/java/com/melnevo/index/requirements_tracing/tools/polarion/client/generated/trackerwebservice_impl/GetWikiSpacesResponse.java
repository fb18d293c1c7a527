package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for getWikiSpaces. It carries the space identifiers as strings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWikiSpacesReturn"
})
@XmlRootElement(name = "getWikiSpacesResponse")
public class GetWikiSpacesResponse {

    // Null until it is unmarshalled or first read through the getter.
    @XmlElement(required = true)
    protected List<String> getWikiSpacesReturn;

    /**
     * Gets the value of the getWikiSpacesReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWikiSpacesReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWikiSpacesReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetWikiSpacesReturn() {
        // Lazy creation ensures an empty response still yields an empty list, never null.
        if (getWikiSpacesReturn == null) {
            getWikiSpacesReturn = new ArrayList<>();
        }
        return this.getWikiSpacesReturn;
    }

}
