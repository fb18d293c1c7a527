package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Request wrapper for getWorkItemByUriInRevisionWithFields. The element order uri, revision, keys
 * is fixed by propOrder.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uri",
    "revision",
    "keys"
})
@XmlRootElement(name = "getWorkItemByUriInRevisionWithFields")
public class GetWorkItemByUriInRevisionWithFields {

    // Required.
    @XmlElement(required = true)
    protected String uri;
    // Required. It is a plain string with no format check.
    @XmlElement(required = true)
    protected String revision;
    // The field keys to request. There is no setter; add to the list through getKeys(). If it is
    // empty, no key elements are sent.
    @XmlElement(required = true)
    protected List<String> keys;

    /**
     * Gets the value of the uri property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setUri(String value) {
        this.uri = value;
    }

    /**
     * Gets the value of the revision property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getRevision() {
        return revision;
    }

    /**
     * Sets the value of the revision property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setRevision(String value) {
        this.revision = value;
    }

    /**
     * Gets the value of the keys property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keys property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeys().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getKeys() {
        // Creates the list on first use and returns it live. Changes to it affect the request.
        if (keys == null) {
            keys = new ArrayList<>();
        }
        return this.keys;
    }

}
