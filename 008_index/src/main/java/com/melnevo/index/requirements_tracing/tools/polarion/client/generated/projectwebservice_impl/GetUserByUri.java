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
 *         &lt;element name="userURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "userURI"
})
@XmlRootElement(name = "getUserByUri")
public class GetUserByUri {

    // Required by the schema but not enforced on marshal, so leaving this null sends a request
    // without the userURI element.
    @XmlElement(required = true)
    protected String userURI;

    /**
     * Gets the value of the userURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUserURI() {
        // Returns null until set; nothing here fills a default.
        return userURI;
    }

    /**
     * Sets the value of the userURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUserURI(String value) {
        // Stores the value as given, without validation or trimming.
        this.userURI = value;
    }

}
