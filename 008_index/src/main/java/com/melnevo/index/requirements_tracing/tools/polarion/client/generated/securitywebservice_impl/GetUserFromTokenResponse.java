package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a Polarion user name String data.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getUserFromTokenReturn"
})
@XmlRootElement(name = "getUserFromTokenResponse")
public class GetUserFromTokenResponse {

    // Required in the schema only; JAXB leaves this null if the element is absent.
    @XmlElement(required = true)
    protected String getUserFromTokenReturn;

    /**
     * Gets the value of the getUserFromTokenReturn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGetUserFromTokenReturn() {
        // May return null when the server sent no user name.
        return getUserFromTokenReturn;
    }

    /**
     * Sets the value of the getUserFromTokenReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGetUserFromTokenReturn(String value) {
        this.getUserFromTokenReturn = value;
    }

}
