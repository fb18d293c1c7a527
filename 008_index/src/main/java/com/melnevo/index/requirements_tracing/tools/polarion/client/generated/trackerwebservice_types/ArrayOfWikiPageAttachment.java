package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated WikiPageAttachment children, and the live list is shared with this object, so callers
 * that need a snapshot should copy it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfWikiPageAttachment", propOrder = {
        "wikiPageAttachment"
})
public class ArrayOfWikiPageAttachment {

    @XmlElement(name = "WikiPageAttachment")
    protected List<WikiPageAttachment> wikiPageAttachment;

    /**
     * Gets the value of the wikiPageAttachment property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the wikiPageAttachment property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getWikiPageAttachment().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link WikiPageAttachment }
     * 
     * 
     */
    public List<WikiPageAttachment> getWikiPageAttachment() {
        // Lazily created, so the field is null until first access but the getter is never null.
        if (wikiPageAttachment == null) {
            wikiPageAttachment = new ArrayList<WikiPageAttachment>();
        }
        return this.wikiPageAttachment;
    }

}
