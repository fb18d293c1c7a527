package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="workitemURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ignoredFields" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *         <element name="fieldOrder" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"workitemURI", "ignoredFields", "fieldOrder"})
@XmlRootElement(name = "generateHistory")
public class GenerateHistory {

    // Required by the schema, yet nothing here enforces it: a null value stays null until
    // marshalling, and the marshaller may emit no element or fail depending on how it validates.
    @XmlElement(required = true)
    protected String workitemURI;
    // Marked required, but the schema allows unbounded repeats, so each string in the list becomes
    // one ignoredFields element in list order.
    @XmlElement(required = true)
    protected List<String> ignoredFields;
    // Serialized after ignoredFields because the propOrder fixes the element sequence; reordering
    // the fields alone does not change the output.
    @XmlElement(required = true)
    protected List<String> fieldOrder;

    /**
     * Gets the value of the workitemURI property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getWorkitemURI() {
        return workitemURI;
    }

    /**
     * Sets the value of the workitemURI property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setWorkitemURI(String value) {
        this.workitemURI = value;
    }

    /**
     * Gets the value of the ignoredFields property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the ignoredFields property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIgnoredFields().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getIgnoredFields() {
        // Creating the list on first access means callers never see null, even when the received
        // message carried no ignoredFields elements.
        if (ignoredFields == null) {
            ignoredFields = new ArrayList<String>();
        }
        // The returned list is the one held by this object, so changes made by the caller go into
        // the next marshalled message.
        return this.ignoredFields;
    }

    /**
     * Gets the value of the fieldOrder property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the fieldOrder property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFieldOrder().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getFieldOrder() {
        // Same lazy creation as ignoredFields: an absent fieldOrder reads as an empty list, not
        // null.
        if (fieldOrder == null) {
            fieldOrder = new ArrayList<String>();
        }
        return this.fieldOrder;
    }

}
