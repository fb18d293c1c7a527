package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getUserByUriReturn" type="{http://ws.polarion.com/ProjectWebService-types}User"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getUserByUriReturn"
})
@XmlRootElement(name = "getUserByUriResponse")
public class GetUserByUriResponse {

    // Required in the schema, yet a response missing the element unmarshals with this field left
    // null, so callers should check before use.
    @XmlElement(required = true)
    protected User getUserByUriReturn;

    /**
     * Gets the value of the getUserByUriReturn property.
     *
     * @return possible object is
     * {@link User }
     */
    public User getGetUserByUriReturn() {
        // Returns the bound User object itself, so changes to it show up in this response.
        return getUserByUriReturn;
    }

    /**
     * Sets the value of the getUserByUriReturn property.
     *
     * @param value allowed object is
     *              {@link User }
     */
    public void setGetUserByUriReturn(User value) {
        // Replaces the held User reference; null is accepted and simply drops the element on
        // marshal.
        this.getUserByUriReturn = value;
    }

}
