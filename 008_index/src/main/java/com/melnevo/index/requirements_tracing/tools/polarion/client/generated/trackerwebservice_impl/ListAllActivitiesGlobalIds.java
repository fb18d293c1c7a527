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
        "query",
        "count"
})
@XmlRootElement(name = "listAllActivitiesGlobalIds")
public class ListAllActivitiesGlobalIds {

    // Required element; this class does not stop it from being null.
    @XmlElement(required = true)
    protected String query;
    // Unset count stays 0 and is still written, since a primitive cannot be omitted.
    protected int count;

    /**
     * Gets the value of the query property.
     */
    public String getQuery() {
        // Returns null when never set.
        return query;
    }

    /**
     * Sets the value of the query property.
     */
    public void setQuery(String value) {
        // Stored as given, with no validation.
        this.query = value;
    }

    /**
     * Gets the value of the count property.
     */
    public int getCount() {
        // Reads 0 when never set.
        return count;
    }

    /**
     * Sets the value of the count property.
     */
    public void setCount(int value) {
        // No range check, so negative values are kept as they are.
        this.count = value;
    }

}
