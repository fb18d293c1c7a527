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
 * Response wrapper for getWikiPages. It carries WikiPage objects rather than URIs.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getWikiPagesReturn"
})
@XmlRootElement(name = "getWikiPagesResponse")
public class GetWikiPagesResponse {

    // Null until it is filled by unmarshalling or by the first getter call.
    @XmlElement(required = true)
    protected List<WikiPage> getWikiPagesReturn;

    /**
     * Gets the value of the getWikiPagesReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getWikiPagesReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetWikiPagesReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WikiPage }
     * 
     * 
     */
    public List<WikiPage> getGetWikiPagesReturn() {
        // Creates the list on first access so callers never see null, even when the response held
        // no pages.
        if (getWikiPagesReturn == null) {
            getWikiPagesReturn = new ArrayList<>();
        }
        return this.getWikiPagesReturn;
    }

}
