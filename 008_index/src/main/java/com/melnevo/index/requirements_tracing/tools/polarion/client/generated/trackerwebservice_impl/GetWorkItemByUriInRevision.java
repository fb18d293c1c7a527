package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Request wrapper for getWorkItemByUriInRevision. The uri element is written before revision.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "uri",
    "revision"
})
@XmlRootElement(name = "getWorkItemByUriInRevision")
public class GetWorkItemByUriInRevision {

    // Required. It identifies the work item.
    @XmlElement(required = true)
    protected String uri;
    // Required. It is kept as a string and is not parsed or validated here.
    @XmlElement(required = true)
    protected String revision;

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

}
