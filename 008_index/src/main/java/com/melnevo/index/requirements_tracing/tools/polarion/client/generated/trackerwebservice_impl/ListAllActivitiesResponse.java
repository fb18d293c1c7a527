package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;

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
 *         &lt;element name="listAllActivitiesReturn" type="{http://ws.polarion.com/TrackerWebService-types}Activity" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "listAllActivitiesReturn"
})
@XmlRootElement(name = "listAllActivitiesResponse")
public class ListAllActivitiesResponse {

    // At least one Activity is expected by the schema; the field stays null until the getter runs.
    @XmlElement(required = true)
    protected List<Activity> listAllActivitiesReturn;

    /**
     * Gets the value of the listAllActivitiesReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the listAllActivitiesReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getListAllActivitiesReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Activity }
     */
    public List<Activity> getListAllActivitiesReturn() {
        // Lazy creation avoids a null result; with no activities the list is empty.
        if (listAllActivitiesReturn == null) {
            // Kept in the field, so callers share one mutable list.
            listAllActivitiesReturn = new ArrayList<>();
        }
        // The live list is returned, which is why no setter exists.
        return this.listAllActivitiesReturn;
    }

}
