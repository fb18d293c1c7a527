package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
 *         &lt;element name="projectID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="typeID" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="key" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectID", "typeID", "key"})
@XmlRootElement(name = "getDefinedCustomFieldType")
public class GetDefinedCustomFieldType {

    // JAXB only records required=true in the schema; it does not reject a null value on
    // marshalling, so callers must set all three fields.
    @XmlElement(required = true)
    protected String projectID;
    // Element order on the wire follows propOrder (projectID, typeID, key), not the order of the
    // fields here.
    @XmlElement(required = true)
    protected String typeID;
    // Names must match the schema elements exactly; renaming a field changes the XML element name
    // because access is by FIELD.
    @XmlElement(required = true)
    protected String key;

    /**
     * Gets the value of the projectID property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getProjectID() {
        return projectID;
    }

    /**
     * Sets the value of the projectID property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setProjectID(String value) {
        // Stores the value as given, with no null check or trimming.
        this.projectID = value;
    }

    /**
     * Gets the value of the typeID property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getTypeID() {
        return typeID;
    }

    /**
     * Sets the value of the typeID property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setTypeID(String value) {
        this.typeID = value;
    }

    /**
     * Gets the value of the key property.
     *
     * @return possible object is
     * {@link String }
     *
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the value of the key property.
     *
     * @param value allowed object is
     *              {@link String }
     *
     */
    public void setKey(String value) {
        this.key = value;
    }

}
