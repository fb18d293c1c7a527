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
 *         &lt;element name="getUserReturn" type="{http://ws.polarion.com/ProjectWebService-types}User"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "getUserReturn"
})
@XmlRootElement(name = "getUserResponse")
public class GetUserResponse {

    // Required by the schema, but unmarshalling does not reject a missing element, so this can be
    // null after a call.
    @XmlElement(required = true)
    protected User getUserReturn;

    /**
     * Gets the value of the getUserReturn property.
     *
     * @return possible object is
     * {@link User }
     */
    public User getGetUserReturn() {
        // Returns the same User instance held here, not a copy.
        return getUserReturn;
    }

    /**
     * Sets the value of the getUserReturn property.
     *
     * @param value allowed object is
     *              {@link User }
     */
    public void setGetUserReturn(User value) {
        // Accepts null, which removes the element from marshalled output.
        this.getUserReturn = value;
    }

}
