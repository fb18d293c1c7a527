package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.ActivitySource;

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
 *         &lt;element name="listActivitySourcesReturn" type="{http://ws.polarion.com/TrackerWebService-types}ActivitySource" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "listActivitySourcesReturn"
})
@XmlRootElement(name = "listActivitySourcesResponse")
public class ListActivitySourcesResponse {

    // Schema needs at least one ActivitySource, but the field may still be null until the getter
    // is called.
    @XmlElement(required = true)
    protected List<ActivitySource> listActivitySourcesReturn;

    /**
     * Gets the value of the listActivitySourcesReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the listActivitySourcesReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getListActivitySourcesReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ActivitySource }
     */
    public List<ActivitySource> getListActivitySourcesReturn() {
        // The getter never returns null; an absent element gives an empty list.
        if (listActivitySourcesReturn == null) {
            // Stored, so all callers share and mutate one list.
            listActivitySourcesReturn = new ArrayList<>();
        }
        // Live list returned; modifying it modifies this response.
        return this.listActivitySourcesReturn;
    }

}
