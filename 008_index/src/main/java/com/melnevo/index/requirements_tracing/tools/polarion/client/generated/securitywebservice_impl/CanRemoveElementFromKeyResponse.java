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
 *         <element name="canRemoveElementFromKeyReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canRemoveElementFromKeyReturn"
})
@XmlRootElement(name = "canRemoveElementFromKeyResponse")
public class CanRemoveElementFromKeyResponse {

    // Primitive boolean defaulting to false, so a missing element reads as removal not allowed.
    protected boolean canRemoveElementFromKeyReturn;

    /**
     * Ruft den Wert der canRemoveElementFromKeyReturn-Eigenschaft ab.
     *
     */
    public boolean isCanRemoveElementFromKeyReturn() {
        // Returns false on a new instance.
        return canRemoveElementFromKeyReturn;
    }

    /**
     * Legt den Wert der canRemoveElementFromKeyReturn-Eigenschaft fest.
     *
     */
    public void setCanRemoveElementFromKeyReturn(boolean value) {
        // Plain assignment with no side effects.
        this.canRemoveElementFromKeyReturn = value;
    }

}
