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
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="revisionURI" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="in1" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "revisionURI",
        "in1"
})
@XmlRootElement(name = "getWorkItemsLinkedToRevisionWithFields")
public class GetWorkItemsLinkedToRevisionWithFields {

    // Required element, but null is accepted by the setter and held until marshalling.
    @XmlElement(required = true)
    protected String revisionURI;
    // The list binds to repeated in1 elements in order; the schema allows any number but expects
    // at least one.
    @XmlElement(required = true)
    protected List<String> in1;

    /**
     * Gets the value of the revisionURI property.
     */
    public String getRevisionURI() {
        // May return null when never set.
        return revisionURI;
    }

    /**
     * Sets the value of the revisionURI property.
     */
    public void setRevisionURI(String value) {
        // The schema order places revisionURI before in1; the propOrder keeps that order when
        // writing.
        this.revisionURI = value;
    }

    /**
     * Gets the value of the in1 property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the in1 property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIn1().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     */
    public List<String> getIn1() {
        // Never returns null: a missing list becomes an empty one, so an unset field sends no in1
        // elements.
        if (in1 == null) {
            // Callers fill this list in place; the getter is the only way to supply values.
            in1 = new ArrayList<>();
        }
        // Live reference; edits after this call still change what is sent.
        return this.in1;
    }

}
