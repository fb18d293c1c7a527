package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         <element name="canCreateInstancesReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canCreateInstancesReturn"
})
@XmlRootElement(name = "canCreateInstancesResponse")
public class CanCreateInstancesResponse {

    // Primitive boolean: a missing element leaves it false, which looks the same as a denial from
    // the server.
    protected boolean canCreateInstancesReturn;

    /**
     * Ruft den Wert der canCreateInstancesReturn-Eigenschaft ab.
     *
     */
    public boolean isCanCreateInstancesReturn() {
        // Returns false until unmarshalling or the setter assigns true.
        return canCreateInstancesReturn;
    }

    /**
     * Legt den Wert der canCreateInstancesReturn-Eigenschaft fest.
     *
     */
    public void setCanCreateInstancesReturn(boolean value) {
        // No side effects; it only overwrites the field.
        this.canCreateInstancesReturn = value;
    }

}
