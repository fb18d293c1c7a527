package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Request wrapper for getWorkItemByIdsWithFields. The elements are written in the order projectId,
 * workitemId, keys.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "projectId",
    "workitemId",
    "keys"
})
@XmlRootElement(name = "getWorkItemByIdsWithFields")
public class GetWorkItemByIdsWithFields {

    // Required. It identifies the project that workitemId belongs to.
    @XmlElement(required = true)
    protected String projectId;
    // Required. It is sent as a single string.
    @XmlElement(required = true)
    protected String workitemId;
    // The field keys to request. There is no setter; fill the list through getKeys().
    @XmlElement(required = true)
    protected List<String> keys;

    /**
     * Gets the value of the projectId property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getProjectId() {
        return projectId;
    }

    /**
     * Sets the value of the projectId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setProjectId(String value) {
        this.projectId = value;
    }

    /**
     * Gets the value of the workitemId property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getWorkitemId() {
        return workitemId;
    }

    /**
     * Sets the value of the workitemId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setWorkitemId(String value) {
        this.workitemId = value;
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
        // Lazy creation returns the live list, so adding to it changes the request.
        if (keys == null) {
            keys = new ArrayList<>();
        }
        return this.keys;
    }

}
