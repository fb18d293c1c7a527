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
 *         <element name="canModifyInstanceReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canModifyInstanceReturn"
})
@XmlRootElement(name = "canModifyInstanceResponse")
public class CanModifyInstanceResponse {

    // Primitive boolean defaulting to false, so a missing element means not modifiable.
    protected boolean canModifyInstanceReturn;

    /**
     * Ruft den Wert der canModifyInstanceReturn-Eigenschaft ab.
     *
     */
    public boolean isCanModifyInstanceReturn() {
        // Returns false on a new instance.
        return canModifyInstanceReturn;
    }

    /**
     * Legt den Wert der canModifyInstanceReturn-Eigenschaft fest.
     *
     */
    public void setCanModifyInstanceReturn(boolean value) {
        // Only overwrites the field.
        this.canModifyInstanceReturn = value;
    }

}
