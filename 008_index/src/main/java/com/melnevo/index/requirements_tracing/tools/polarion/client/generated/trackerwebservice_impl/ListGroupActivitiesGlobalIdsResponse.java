package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="listGroupActivitiesGlobalIdsReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "listGroupActivitiesGlobalIdsReturn"
})
@XmlRootElement(name = "listGroupActivitiesGlobalIdsResponse")
public class ListGroupActivitiesGlobalIdsResponse {

    // Schema expects at least one id; the field stays null until first access.
    @XmlElement(required = true)
    protected List<String> listGroupActivitiesGlobalIdsReturn;

    /**
     * Gets the value of the listGroupActivitiesGlobalIdsReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the listGroupActivitiesGlobalIdsReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getListGroupActivitiesGlobalIdsReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getListGroupActivitiesGlobalIdsReturn() {
        // Never returns null; an absent element gives an empty list.
        if (listGroupActivitiesGlobalIdsReturn == null) {
            // The new list is kept, so later calls see the same instance.
            listGroupActivitiesGlobalIdsReturn = new ArrayList<>();
        }
        // Live list; edits change this response directly.
        return this.listGroupActivitiesGlobalIdsReturn;
    }

}
