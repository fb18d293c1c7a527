package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Repeated PlanningConstraint children, and with no setter the contents change only through the
 * returned list.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPlanningConstraint", propOrder = {
        "planningConstraint"
})
public class ArrayOfPlanningConstraint {

    @XmlElement(name = "PlanningConstraint")
    protected List<PlanningConstraint> planningConstraint;

    /**
     * Gets the value of the planningConstraint property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the planningConstraint property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPlanningConstraint().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlanningConstraint }
     * 
     * 
     */
    public List<PlanningConstraint> getPlanningConstraint() {
        // First access allocates the list, so a later marshal writes whatever was added to it.
        if (planningConstraint == null) {
            planningConstraint = new ArrayList<PlanningConstraint>();
        }
        return this.planningConstraint;
    }

}
