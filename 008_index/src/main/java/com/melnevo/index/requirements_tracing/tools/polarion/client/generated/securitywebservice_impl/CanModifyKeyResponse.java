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
 *         <element name="canModifyKeyReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canModifyKeyReturn"
})
@XmlRootElement(name = "canModifyKeyResponse")
public class CanModifyKeyResponse {

    // Primitive boolean, so an absent element reads as false.
    protected boolean canModifyKeyReturn;

    /**
     * Ruft den Wert der canModifyKeyReturn-Eigenschaft ab.
     *
     */
    public boolean isCanModifyKeyReturn() {
        // Returns false until the response is unmarshalled.
        return canModifyKeyReturn;
    }

    /**
     * Legt den Wert der canModifyKeyReturn-Eigenschaft fest.
     *
     */
    public void setCanModifyKeyReturn(boolean value) {
        // Plain assignment.
        this.canModifyKeyReturn = value;
    }

}
