package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.Project;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getContainedProjectsReturn" type="{http://ws.polarion.com/ProjectWebService-types}Project" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getContainedProjectsReturn"})
@XmlRootElement(name = "getContainedProjectsResponse")
public class GetContainedProjectsResponse {

    // The schema allows one or more getContainedProjectsReturn elements. The field stays null
    // until the getter first runs or JAXB fills it.
    @XmlElement(required = true)
    protected List<Project> getContainedProjectsReturn;

    /**
     * Gets the value of the getContainedProjectsReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getContainedProjectsReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>{@code
     *    getGetContainedProjectsReturn().add(newItem);
     * }</pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Project }
     */
    public List<Project> getGetContainedProjectsReturn() {
        // Creates the list on first access so callers never get null. A reply with no project
        // elements still reads as an empty list.
        if (getContainedProjectsReturn == null) {
            // With field access, JAXB adds unmarshalled items into this same list, so the getter
            // and the binding share one instance.
            getContainedProjectsReturn = new ArrayList<>();
        }
        // Returns the live list. Edits are visible to every holder and are marshalled, and there
        // is no setter to replace the list.
        return this.getContainedProjectsReturn;
    }

}
