package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Module;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Root element updateModule carrying one required module element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "module"
})
@XmlRootElement(name = "updateModule")
public class UpdateModule {

    // Schema-required but unchecked; a null omits the element from the request.
    @XmlElement(required = true)
    protected Module module;

    /**
     * Gets the value of the module property.
     *
     * @return possible object is
     * {@link Module }
     */
    public Module getModule() {
        return module;
    }

    /**
     * Sets the value of the module property.
     *
     * @param value allowed object is
     *              {@link Module }
     */
    public void setModule(Module value) {
        this.module = value;
    }

}
