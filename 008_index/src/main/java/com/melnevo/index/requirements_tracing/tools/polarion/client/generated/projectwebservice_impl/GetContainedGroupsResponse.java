package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.ProjectGroup;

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
 *         <element name="getContainedGroupsReturn" type="{http://ws.polarion.com/ProjectWebService-types}ProjectGroup" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getContainedGroupsReturn"})
@XmlRootElement(name = "getContainedGroupsResponse")
public class GetContainedGroupsResponse {

    // The schema allows one or more getContainedGroupsReturn elements. The field stays null until
    // the getter is first called or JAXB fills it.
    @XmlElement(required = true)
    protected List<ProjectGroup> getContainedGroupsReturn;

    /**
     * Gets the value of the getContainedGroupsReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getContainedGroupsReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>{@code
     *    getGetContainedGroupsReturn().add(newItem);
     * }</pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProjectGroup }
     */
    public List<ProjectGroup> getGetContainedGroupsReturn() {
        // Creates the list lazily so callers never see null. An empty reply and a never-touched
        // object both yield an empty list here.
        if (getContainedGroupsReturn == null) {
            // Because JAXB binds fields directly, it fills this same list on unmarshal, and adding
            // to the returned list also changes what is marshalled.
            getContainedGroupsReturn = new ArrayList<>();
        }
        // Returns the live list, not a copy. Changes by any caller are shared, and no setter
        // exists to replace it.
        return this.getContainedGroupsReturn;
    }

}
