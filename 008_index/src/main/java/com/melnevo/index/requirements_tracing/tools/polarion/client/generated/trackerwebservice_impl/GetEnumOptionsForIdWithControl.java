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
 *         <element name="projectID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="enumID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="controlValue" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
    "projectID",
    "enumID",
    "controlValue"
})
@XmlRootElement(name = "getEnumOptionsForIdWithControl")
public class GetEnumOptionsForIdWithControl {

    // Fields are bound directly because the access type is FIELD. The element order on the wire
    // follows propOrder: projectID, then enumID, then controlValue. Reordering propOrder changes
    // the XML that is sent.
    @XmlElement(required = true)
    protected String projectID;
    // Marked required by the schema, but the setter accepts null. A null value is left for the
    // marshaller and the service to handle.
    @XmlElement(required = true)
    protected String enumID;
    // Required like the other two fields. The request always carries a controlValue element in the
    // third position.
    @XmlElement(required = true)
    protected String controlValue;

    /**
     * Gets the value of the projectID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProjectID() {
        return projectID;
    }

    /**
     * Sets the value of the projectID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProjectID(String value) {
        // Stored as given, with no trimming or null check.
        this.projectID = value;
    }

    /**
     * Gets the value of the enumID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEnumID() {
        return enumID;
    }

    /**
     * Sets the value of the enumID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEnumID(String value) {
        this.enumID = value;
    }

    /**
     * Gets the value of the controlValue property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getControlValue() {
        return controlValue;
    }

    /**
     * Sets the value of the controlValue property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setControlValue(String value) {
        this.controlValue = value;
    }

}
