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
 *         <element name="canDeleteInstanceReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canDeleteInstanceReturn"
})
@XmlRootElement(name = "canDeleteInstanceResponse")
public class CanDeleteInstanceResponse {

    // Defaults to false, so an absent or empty response reads as not deletable.
    protected boolean canDeleteInstanceReturn;

    /**
     * Ruft den Wert der canDeleteInstanceReturn-Eigenschaft ab.
     *
     */
    public boolean isCanDeleteInstanceReturn() {
        // False on a new instance until the response is unmarshalled.
        return canDeleteInstanceReturn;
    }

    /**
     * Legt den Wert der canDeleteInstanceReturn-Eigenschaft fest.
     *
     */
    public void setCanDeleteInstanceReturn(boolean value) {
        // Plain assignment with no side effects.
        this.canDeleteInstanceReturn = value;
    }

}
