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
 *         <element name="getDeepContainedProjectsReturn" type="{http://ws.polarion.com/ProjectWebService-types}Project" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDeepContainedProjectsReturn"})
@XmlRootElement(name = "getDeepContainedProjectsResponse")
public class GetDeepContainedProjectsResponse {

    // One or more getDeepContainedProjectsReturn elements per the schema. The field remains null
    // until the getter first runs or unmarshalling fills it.
    @XmlElement(required = true)
    protected List<Project> getDeepContainedProjectsReturn;

    /**
     * Gets the value of the getDeepContainedProjectsReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getDeepContainedProjectsReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>{@code
     *    getGetDeepContainedProjectsReturn().add(newItem);
     * }</pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Project }
     */
    public List<Project> getGetDeepContainedProjectsReturn() {
        // Lazily creates the list so callers never see null. An absent element and an untouched
        // object both read as an empty list.
        if (getDeepContainedProjectsReturn == null) {
            // JAXB binds this field directly and adds unmarshalled projects into this same
            // instance, so the list stays shared.
            getDeepContainedProjectsReturn = new ArrayList<>();
        }
        // Returns the live list, not a snapshot. Caller edits change this object's marshalled
        // content, and no setter exists to swap the list.
        return this.getDeepContainedProjectsReturn;
    }

}
