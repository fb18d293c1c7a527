package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.projectwebservice_types.User;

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
 *         <element name="createUserReturn" type="{http://ws.polarion.com/ProjectWebService-types}User"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"createUserReturn"})
@XmlRootElement(name = "createUserResponse")
public class CreateUserResponse {

    // Marked required so the schema demands exactly one createUserReturn element, but JAXB does
    // not enforce that on unmarshal, so the field can still be null if the reply omits it.
    @XmlElement(required = true)
    protected User createUserReturn;

    /**
     * Gets the value of the createUserReturn property.
     *
     * @return possible object is
     * {@link User }
     */
    public User getCreateUserReturn() {
        // Returns the field as bound, with no defaulting, so callers must handle null when the
        // response lacked the element.
        return createUserReturn;
    }

    /**
     * Sets the value of the createUserReturn property.
     *
     * @param value allowed object is
     *              {@link User }
     */
    public void setCreateUserReturn(User value) {
        // Accepts null. A null value leaves the required element out when marshalled, which breaks
        // the schema's exactly-one rule.
        this.createUserReturn = value;
    }

}
