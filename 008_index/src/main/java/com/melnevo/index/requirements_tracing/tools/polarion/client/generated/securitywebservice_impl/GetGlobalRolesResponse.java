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
 *         <element name="getGlobalRolesReturn" type="{http://schemas.xmlsoap.org/soap/encoding/}Array"/>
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
        "getGlobalRolesReturn"
})
@XmlRootElement(name = "getGlobalRolesResponse")
public class GetGlobalRolesResponse {

    // Stays null until the getter runs; no setter exists.
    @XmlElement(required = true)
    protected List<String> getGlobalRolesReturn;

    /**
     * Gets the value of the getGlobalRolesReturn property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getGlobalRolesReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetGlobalRolesReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getGetGlobalRolesReturn() {
        // Creates the list on first access, so the getter never returns null, even when the
        // element was absent.
        if (getGlobalRolesReturn == null) {
            getGlobalRolesReturn = new ArrayList<>();
        }
        // The live, mutable list is returned, so callers should copy it if they need a snapshot.
        return this.getGlobalRolesReturn;
    }

}
