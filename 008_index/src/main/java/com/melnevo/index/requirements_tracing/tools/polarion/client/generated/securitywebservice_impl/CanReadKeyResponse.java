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
 *         <element name="canReadKeyReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canReadKeyReturn"
})
@XmlRootElement(name = "canReadKeyResponse")
public class CanReadKeyResponse {

    // Primitive boolean: absent means false.
    protected boolean canReadKeyReturn;

    /**
     * Ruft den Wert der canReadKeyReturn-Eigenschaft ab.
     *
     */
    public boolean isCanReadKeyReturn() {
        // Returns false until unmarshalled.
        return canReadKeyReturn;
    }

    /**
     * Legt den Wert der canReadKeyReturn-Eigenschaft fest.
     *
     */
    public void setCanReadKeyReturn(boolean value) {
        // Plain assignment.
        this.canReadKeyReturn = value;
    }

}
