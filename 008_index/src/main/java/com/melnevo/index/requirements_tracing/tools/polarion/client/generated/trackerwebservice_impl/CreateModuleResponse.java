/*
 * Response wrapper for createModule, exposing the single string returned in createModuleReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "createModuleReturn"
})
@XmlRootElement(name = "createModuleResponse")
public class CreateModuleResponse {

    // Stays null if the response omits this element, because JAXB does not assign fields it does
    // not find.
    @XmlElement(required = true)
    protected String createModuleReturn;

    public String getCreateModuleReturn() {
        return createModuleReturn;
    }

    public void setCreateModuleReturn(String value) {
        this.createModuleReturn = value;
    }

}
