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
 *         &lt;element name="listAllActivitiesGlobalIdsReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "listAllActivitiesGlobalIdsReturn"
})
@XmlRootElement(name = "listAllActivitiesGlobalIdsResponse")
public class ListAllActivitiesGlobalIdsResponse {

    // Schema expects at least one id string; the field is null until first access.
    @XmlElement(required = true)
    protected List<String> listAllActivitiesGlobalIdsReturn;

    /**
     * Gets the value of the listAllActivitiesGlobalIdsReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the listAllActivitiesGlobalIdsReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getListAllActivitiesGlobalIdsReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getListAllActivitiesGlobalIdsReturn() {
        // Never returns null; a missing element reads as an empty list of ids.
        if (listAllActivitiesGlobalIdsReturn == null) {
            // The same list instance is returned on every later call.
            listAllActivitiesGlobalIdsReturn = new ArrayList<>();
        }
        // Live reference, so mutations show up in this object.
        return this.listAllActivitiesGlobalIdsReturn;
    }

}
