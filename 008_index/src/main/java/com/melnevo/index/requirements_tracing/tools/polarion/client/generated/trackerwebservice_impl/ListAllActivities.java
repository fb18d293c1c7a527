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
@XmlRootElement(name = "listAllActivities")
public class ListAllActivities {

    // Required in the schema, though null is held and accepted until marshalling.
    @XmlElement(required = true)
    protected String query;
    // A primitive int defaults to 0, so an unset count is sent as 0 rather than being left out.
    protected int count;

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
        // The query is passed through unchanged, with no check for null or empty text.
        this.query = value;
    }

    /**
     * Gets the value of the count property.
     */
    public int getCount() {
        // Reads 0 if never set.
        return count;
    }

    /**
     * Sets the value of the count property.
     */
    public void setCount(int value) {
        // Any int, including zero and negatives, is stored without a range check.
        this.count = value;
    }

}
