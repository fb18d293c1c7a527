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
 *         &lt;element name="projectId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="query" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="count" type="{http://www.w3.org/2001/XMLSchema}int"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "projectId",
        "query",
        "count"
})
@XmlRootElement(name = "listProjectActivitiesGlobalIds")
public class ListProjectActivitiesGlobalIds {

    // Required element; null is not rejected here.
    @XmlElement(required = true)
    protected String projectId;
    // Required; element order follows propOrder: projectId, query, count.
    @XmlElement(required = true)
    protected String query;
    // Sent as 0 when never set, since a primitive cannot be left out.
    protected int count;

    /**
     * Gets the value of the projectId property.
     */
    public String getProjectId() {
        // Returns null if never set.
        return projectId;
    }

    /**
     * Sets the value of the projectId property.
     */
    public void setProjectId(String value) {
        // Plain assignment with no validation.
        this.projectId = value;
    }

    /**
     * Gets the value of the query property.
     */
    public String getQuery() {
        // Returns null if never set.
        return query;
    }

    /**
     * Sets the value of the query property.
     */
    public void setQuery(String value) {
        // Stored without checks.
        this.query = value;
    }

    /**
     * Gets the value of the count property.
     */
    public int getCount() {
        // Reads 0 when unset.
        return count;
    }

    /**
     * Sets the value of the count property.
     */
    public void setCount(int value) {
        // No range check on the value.
        this.count = value;
    }

}
