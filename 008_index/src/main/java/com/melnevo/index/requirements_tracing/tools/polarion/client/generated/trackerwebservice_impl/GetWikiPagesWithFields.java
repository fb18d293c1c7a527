package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Request wrapper for getWikiPagesWithFields. The element order projectId, spaceId, fields must
 * match the schema sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "projectId",
    "spaceId",
    "fields"
})
@XmlRootElement(name = "getWikiPagesWithFields")
public class GetWikiPagesWithFields {

    // Required. Nothing validates it before sending.
    @XmlElement(required = true)
    protected String projectId;
    // Required. It is written second.
    @XmlElement(required = true)
    protected String spaceId;
    // A repeated element with no setter. Callers add field names through getFields(). If the list
    // is empty, no field elements are written.
    @XmlElement(required = true)
    protected List<String> fields;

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
     * Gets the value of the spaceId property.
     *
     * @return possible object is
     *         {@link String }
     *
     */
    public String getSpaceId() {
        return spaceId;
    }

    /**
     * Sets the value of the spaceId property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setSpaceId(String value) {
        this.spaceId = value;
    }

    /**
     * Gets the value of the fields property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fields property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFields().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getFields() {
        // Lazy creation gives callers a live list to add to. Adding to the returned list changes
        // the request itself.
        if (fields == null) {
            fields = new ArrayList<>();
        }
        return this.fields;
    }

}
