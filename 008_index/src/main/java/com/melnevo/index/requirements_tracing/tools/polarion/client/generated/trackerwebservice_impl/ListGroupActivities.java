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
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}string"/>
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
        "uri",
        "query",
        "count"
})
@XmlRootElement(name = "listGroupActivities")
public class ListGroupActivities {

    // Required uri element; null is still accepted here and held until marshalling.
    @XmlElement(required = true)
    protected String uri;
    // Also required; propOrder writes uri, then query, then count, matching the schema sequence.
    @XmlElement(required = true)
    protected String query;
    // Defaults to 0 and is always written, because a primitive int cannot be absent.
    protected int count;

    /**
     * Gets the value of the uri property.
     */
    public String getUri() {
        // Null until set.
        return uri;
    }

    /**
     * Sets the value of the uri property.
     */
    public void setUri(String value) {
        // Stored as given, with no check on format.
        this.uri = value;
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
        // No validation of the query text.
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
        // Any int is stored, negatives included.
        this.count = value;
    }

}
