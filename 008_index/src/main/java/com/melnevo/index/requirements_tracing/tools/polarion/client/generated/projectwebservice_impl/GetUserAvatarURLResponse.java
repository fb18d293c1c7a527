package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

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
 *         &lt;element name="getUserAvatarURLReturn" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getUserAvatarURLReturn"
})
@XmlRootElement(name = "getUserAvatarURLResponse")
public class GetUserAvatarURLResponse {

    // Marked required, so the schema expects exactly one element; JAXB does not validate on its
    // own, so an unmarshalled response may still leave this null when the element is absent.
    @XmlElement(required = true)
    protected String getUserAvatarURLReturn;

    /**
     * Gets the value of the getUserAvatarURLReturn property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getGetUserAvatarURLReturn() {
        // May return null if the server omitted the element, since no default is set.
        return getUserAvatarURLReturn;
    }

    /**
     * Sets the value of the getUserAvatarURLReturn property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setGetUserAvatarURLReturn(String value) {
        // No check on the value; null is stored and the element is then left out when marshalled.
        this.getUserAvatarURLReturn = value;
    }

}
