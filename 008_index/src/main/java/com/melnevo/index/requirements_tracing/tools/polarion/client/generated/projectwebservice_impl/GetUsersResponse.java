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
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getUsersReturn" type="{http://ws.polarion.com/ProjectWebService-types}User" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getUsersReturn"
})
@XmlRootElement(name = "getUsersResponse")
public class GetUsersResponse {

    // The list field starts null and is created lazily; with maxOccurs unbounded, JAXB fills it by
    // adding each repeated getUsersReturn element in document order.
    @XmlElement(required = true)
    protected List<User> getUsersReturn;

    /**
     * Gets the value of the getUsersReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getUsersReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetUsersReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link User }
     */
    public List<User> getGetUsersReturn() {
        // Lazy creation means callers always get a list, and an empty response yields an empty
        // list rather than null.
        if (getUsersReturn == null) {
            // Once created, this list is kept, so later calls return the same instance and
            // additions persist.
            getUsersReturn = new ArrayList<User>();
        }
        // Returns the live list, so edits by the caller change what is marshalled.
        return this.getUsersReturn;
    }

}
