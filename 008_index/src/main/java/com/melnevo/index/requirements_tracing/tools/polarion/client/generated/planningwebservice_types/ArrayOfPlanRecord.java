package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.planningwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for ArrayOfPlanRecord complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ArrayOfPlanRecord">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="PlanRecord" type="{http://ws.polarion.com/PlanningWebService-types}PlanRecord" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPlanRecord", propOrder = {
    "planRecord"
})
public class ArrayOfPlanRecord {

    // Without a set method, callers fill this list through the getter; JAXB binds each repeated
    // PlanRecord element as one entry, and zero elements are allowed.
    @XmlElement(name = "PlanRecord")
    protected List<PlanRecord> planRecord;

    /**
     * Gets the value of the planRecord property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the planRecord property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPlanRecord().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlanRecord }
     * 
     * 
     */
    public List<PlanRecord> getPlanRecord() {
        // The list is created lazily, so it stays null until first read and an unmarshalled array
        // with no PlanRecord elements still yields an empty list here, never null.
        if (planRecord == null) {
            planRecord = new ArrayList<PlanRecord>();
        }
        // This returns the live field, so adding to or clearing the returned list changes what
        // gets marshalled.
        return this.planRecord;
    }

}
