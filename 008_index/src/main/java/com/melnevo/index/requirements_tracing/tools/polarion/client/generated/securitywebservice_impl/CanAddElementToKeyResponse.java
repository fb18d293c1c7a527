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
 *         <element name="canAddElementToKeyReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canAddElementToKeyReturn"
})
@XmlRootElement(name = "canAddElementToKeyResponse")
public class CanAddElementToKeyResponse {

    // A primitive boolean, so an absent element reads as false rather than null. A caller cannot
    // tell a missing answer from a real false.
    protected boolean canAddElementToKeyReturn;

    /**
     * Ruft den Wert der canAddElementToKeyReturn-Eigenschaft ab.
     *
     */
    public boolean isCanAddElementToKeyReturn() {
        // Returns false on a freshly built instance.
        return canAddElementToKeyReturn;
    }

    /**
     * Legt den Wert der canAddElementToKeyReturn-Eigenschaft fest.
     *
     */
    public void setCanAddElementToKeyReturn(boolean value) {
        // Only the answer from the web service is meant to reach this setter; a local value has no
        // effect on the server.
        this.canAddElementToKeyReturn = value;
    }

}
