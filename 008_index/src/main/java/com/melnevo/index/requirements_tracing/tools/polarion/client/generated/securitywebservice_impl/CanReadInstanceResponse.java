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
 *         <element name="canReadInstanceReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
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
        "canReadInstanceReturn"
})
@XmlRootElement(name = "canReadInstanceResponse")
public class CanReadInstanceResponse {

    // Defaults to false, so a missing element reads as not readable.
    protected boolean canReadInstanceReturn;

    /**
     * Ruft den Wert der canReadInstanceReturn-Eigenschaft ab.
     *
     */
    public boolean isCanReadInstanceReturn() {
        // Returns false on a new instance.
        return canReadInstanceReturn;
    }

    /**
     * Legt den Wert der canReadInstanceReturn-Eigenschaft fest.
     *
     */
    public void setCanReadInstanceReturn(boolean value) {
        // Only overwrites the field.
        this.canReadInstanceReturn = value;
    }

}
