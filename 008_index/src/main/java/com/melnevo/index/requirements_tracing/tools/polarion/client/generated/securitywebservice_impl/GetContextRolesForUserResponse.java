package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *
 * <p>Java-Klasse fr anonymous complex type.
 *
 * <p>Das folgende Schemafragment gibt den erwarteten Content an, der in dieser Klasse enthalten ist.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getContextRolesForUserReturn" type="{http://schemas.xmlsoap.org/soap/encoding/}Array"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getContextRolesForUserReturn"
})
@XmlRootElement(name = "getContextRolesForUserResponse")
public class GetContextRolesForUserResponse {

    // Stays null until the getter is first called. There is no setter, so callers fill it through
    // the returned list.
    @XmlElement(required = true)
    protected List<String> getContextRolesForUserReturn;

    /**
     * Gets the value of the getContextRolesForUserReturn property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getContextRolesForUserReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetContextRolesForUserReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getGetContextRolesForUserReturn() {
        // Creates the list on first access, so callers never get null. An absent element and an
        // empty array both come back as an empty list.
        if (getContextRolesForUserReturn == null) {
            getContextRolesForUserReturn = new ArrayList<>();
        }
        // The live list is returned, not a copy, so changes made by the caller go straight into
        // this object.
        return this.getContextRolesForUserReturn;
    }

}
