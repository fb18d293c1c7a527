package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;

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
 *         <element name="getProjectUsersReturn" type="{http://ws.polarion.com/ProjectWebService-types}User" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getProjectUsersReturn"})
@XmlRootElement(name = "getProjectUsersResponse")
public class GetProjectUsersResponse {

    // The schema allows one or more getProjectUsersReturn elements. The field stays null until the
    // getter first runs or JAXB fills it.
    @XmlElement(required = true)
    protected List<User> getProjectUsersReturn;

    /**
     * Gets the value of the getProjectUsersReturn property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getProjectUsersReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>{@code
     *    getGetProjectUsersReturn().add(newItem);
     * }</pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link User }
     */
    public List<User> getGetProjectUsersReturn() {
        // Lazily creates the list so callers never see null. A reply with no users reads as an
        // empty list.
        if (getProjectUsersReturn == null) {
            // With field access, JAXB adds unmarshalled users into this same list instance.
            getProjectUsersReturn = new ArrayList<>();
        }
        // Returns the live list, not a copy. Caller changes affect this object and are marshalled,
        // and there is no setter to replace the list.
        return this.getProjectUsersReturn;
    }

}
