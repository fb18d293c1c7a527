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
@XmlRootElement(name = "listProjectActivities")
public class ListProjectActivities {

    // Required projectId; null is accepted by the setter and held until marshalling.
    @XmlElement(required = true)
    protected String projectId;
    // Required; propOrder sends projectId, then query, then count.
    @XmlElement(required = true)
    protected String query;
    // A primitive int defaults to 0 and is always written.
    protected int count;

    /**
     * Gets the value of the projectId property.
     */
    public String getProjectId() {
        // Null until set.
        return projectId;
    }

    /**
     * Sets the value of the projectId property.
     */
    public void setProjectId(String value) {
        // Stored as given, with no check.
        this.projectId = value;
    }

    /**
     * Gets the value of the query property.
     */
    public String getQuery() {
        // Null until set.
        return query;
    }

    /**
     * Sets the value of the query property.
     */
    public void setQuery(String value) {
        // The query is stored unchanged.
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
        // Any int is kept, including negatives.
        this.count = value;
    }

}
