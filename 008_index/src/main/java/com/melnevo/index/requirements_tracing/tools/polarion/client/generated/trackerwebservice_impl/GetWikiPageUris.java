package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper for the getWikiPageUris operation. Field access means JAXB reads the fields
 * directly, and propOrder fixes the element order as projectId then spaceId.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "projectId",
    "spaceId"
})
@XmlRootElement(name = "getWikiPageUris")
public class GetWikiPageUris {

    // Marked required in the schema, but nothing here checks for null before marshalling.
    @XmlElement(required = true)
    protected String projectId;
    // Also required. It is written after projectId, as propOrder dictates.
    @XmlElement(required = true)
    protected String spaceId;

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

}
