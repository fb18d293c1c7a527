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
 *         <element name="getContextRolesReturn" type="{http://schemas.xmlsoap.org/soap/encoding/}Array"/>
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
        "getContextRolesReturn"
})
@XmlRootElement(name = "getContextRolesResponse")
public class GetContextRolesResponse {

    // Lazily created, with no setter; the getter is the only way to fill it.
    @XmlElement(required = true)
    protected List<String> getContextRolesReturn;

    /**
     * Gets the value of the getContextRolesReturn property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getContextRolesReturn property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetContextRolesReturn().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     *
     *
     */
    public List<String> getGetContextRolesReturn() {
        // The first access creates an empty list, so a missing element looks the same as no roles.
        if (getContextRolesReturn == null) {
            getContextRolesReturn = new ArrayList<>();
        }
        // The live list is returned; a caller that edits it changes this response.
        return this.getContextRolesReturn;
    }

}
