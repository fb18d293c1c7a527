package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getAllowedApproversReturn" type="{http://projectwebservice_types.ws.polarion.xom.com}User" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAllowedApproversReturn"})
@XmlRootElement(name = "getAllowedApproversResponse")
public class GetAllowedApproversResponse {

    // The list element type is the User type from the project web service types, not a tracker
    // type.
    @XmlElement(required = true)
    protected List<User> getAllowedApproversReturn;

    /**
     * Gets the value of the getAllowedApproversReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAllowedApproversReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllowedApproversReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link User }
     */
    public List<User> getGetAllowedApproversReturn() {
        // An empty or absent approver list reads as an empty list, never null.
        if (getAllowedApproversReturn == null) {
            getAllowedApproversReturn = new ArrayList<User>();
        }
        // The list is shared with the response object, not copied.
        return this.getAllowedApproversReturn;
    }

}
