package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element reuseModuleResponse; field access means JAXB binds the field directly and the
 * accessors are not consulted.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "reuseModuleReturn"
})
@XmlRootElement(name = "reuseModuleResponse")
public class ReuseModuleResponse {

    // Required in the schema, but nothing here stops a null; the value comes back exactly as the
    // server sent it.
    @XmlElement(required = true)
    protected String reuseModuleReturn;

    /**
     * Gets the value of the reuseModuleReturn property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getReuseModuleReturn() {
        return reuseModuleReturn;
    }

    /**
     * Sets the value of the reuseModuleReturn property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setReuseModuleReturn(String value) {
        this.reuseModuleReturn = value;
    }

}
