package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.WikiPage;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Response wrapper for getWikiPagesWithFields. It holds WikiPage objects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWikiPagesWithFieldsReturn"
})
@XmlRootElement(name = "getWikiPagesWithFieldsResponse")
public class GetWikiPagesWithFieldsResponse {

    // Null until it is unmarshalled or first accessed through the getter.
    @XmlElement(required = true)
    protected List<WikiPage> getWikiPagesWithFieldsReturn;

    /**
     * Gets the value of the getWikiPagesWithFieldsReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWikiPagesWithFieldsReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWikiPagesWithFieldsReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WikiPage }
     * 
     * 
     */
    public List<WikiPage> getGetWikiPagesWithFieldsReturn() {
        // Gives an empty list instead of null when the response contained no pages.
        if (getWikiPagesWithFieldsReturn == null) {
            getWikiPagesWithFieldsReturn = new ArrayList<>();
        }
        return this.getWikiPagesWithFieldsReturn;
    }

}
