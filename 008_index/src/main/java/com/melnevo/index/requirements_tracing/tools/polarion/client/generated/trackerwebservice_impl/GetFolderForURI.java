package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="objectURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "objectURI"
})
@XmlRootElement(name = "getFolderForURI")
public class GetFolderForURI {

    // This is the only element in the request. It is required but not validated.
    @XmlElement(required = true)
    protected String objectURI;

    /**
     * Gets the value of the objectURI property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectURI() {
        return objectURI;
    }

    /**
     * Sets the value of the objectURI property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectURI(String value) {
        // Assigned as is.
        this.objectURI = value;
    }

}
