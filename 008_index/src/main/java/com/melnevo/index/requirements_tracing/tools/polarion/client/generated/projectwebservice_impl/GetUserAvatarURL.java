package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for anonymous complex type.
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="userURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"userURI"})
@XmlRootElement(name = "getUserAvatarURL")
public class GetUserAvatarURL {

    // Required, so leaving userURI null drops the element, and the request no longer satisfies the
    // schema.
    @XmlElement(required = true)
    protected String userURI;

    /**
     * Gets the value of the userURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getUserURI() {
        // Returns the stored value unchanged. It is null until set or unmarshalled.
        return userURI;
    }

    /**
     * Sets the value of the userURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setUserURI(String value) {
        // Stores the reference as given. Null and empty strings are not rejected.
        this.userURI = value;
    }

}
