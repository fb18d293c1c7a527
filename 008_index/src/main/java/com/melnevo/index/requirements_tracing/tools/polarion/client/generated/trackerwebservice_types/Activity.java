package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfTns2Location;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfTns3ActivityComment;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice.ArrayOfTns3ActivityCustomValueEntry;
import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Binds the Activity schema type field by field, and propOrder fixes the sequence in which child
 * elements are written, which schema validation expects to match.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Activity", propOrder = {
        "activityCustomValues",
        "comments",
        "contextId",
        "globalId",
        "id",
        "info",
        "prefix",
        "resourceLocations",
        "sourceId",
        "timestamp",
        "type",
        "userId"
})
public class Activity {

    // Every field is required and nillable, so the element is always emitted and a null value is
    // written as an explicit nil element rather than omitted.
    @XmlElement(required = true, nillable = true)
    protected ArrayOfTns3ActivityCustomValueEntry activityCustomValues;
    @XmlElement(required = true, nillable = true)
    protected ArrayOfTns3ActivityComment comments;
    @XmlElement(required = true, nillable = true)
    protected String contextId;
    @XmlElement(required = true, nillable = true)
    protected String globalId;
    @XmlElement(required = true, nillable = true)
    protected String id;
    @XmlElement(required = true, nillable = true)
    protected Text info;
    @XmlElement(required = true, nillable = true)
    protected String prefix;
    @XmlElement(required = true, nillable = true)
    protected ArrayOfTns2Location resourceLocations;
    @XmlElement(required = true, nillable = true)
    protected String sourceId;
    // The dateTime schema type means the calendar is written in lexical dateTime form, so fields
    // left undefined in the calendar may produce output the peer rejects.
    @XmlElement(required = true, nillable = true)
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar timestamp;
    @XmlElement(required = true, nillable = true)
    protected String type;
    @XmlElement(required = true, nillable = true)
    protected String userId;

    /**
     * Gets the value of the activityCustomValues property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfTns3ActivityCustomValueEntry }
     *     
     */
    public ArrayOfTns3ActivityCustomValueEntry getActivityCustomValues() {
        return activityCustomValues;
    }

    /**
     * Sets the value of the activityCustomValues property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfTns3ActivityCustomValueEntry }
     *     
     */
    public void setActivityCustomValues(ArrayOfTns3ActivityCustomValueEntry value) {
        this.activityCustomValues = value;
    }

    /**
     * Gets the value of the comments property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfTns3ActivityComment }
     *     
     */
    public ArrayOfTns3ActivityComment getComments() {
        return comments;
    }

    /**
     * Sets the value of the comments property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfTns3ActivityComment }
     *     
     */
    public void setComments(ArrayOfTns3ActivityComment value) {
        this.comments = value;
    }

    /**
     * Gets the value of the contextId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContextId() {
        return contextId;
    }

    /**
     * Sets the value of the contextId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContextId(String value) {
        this.contextId = value;
    }

    /**
     * Gets the value of the globalId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGlobalId() {
        return globalId;
    }

    /**
     * Sets the value of the globalId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGlobalId(String value) {
        this.globalId = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the info property.
     * 
     * @return
     *     possible object is
     *     {@link Text }
     *     
     */
    public Text getInfo() {
        return info;
    }

    /**
     * Sets the value of the info property.
     * 
     * @param value
     *     allowed object is
     *     {@link Text }
     *     
     */
    public void setInfo(Text value) {
        this.info = value;
    }

    /**
     * Gets the value of the prefix property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Sets the value of the prefix property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrefix(String value) {
        this.prefix = value;
    }

    /**
     * Gets the value of the resourceLocations property.
     * 
     * @return
     *     possible object is
     *     {@link ArrayOfTns2Location }
     *     
     */
    public ArrayOfTns2Location getResourceLocations() {
        return resourceLocations;
    }

    /**
     * Sets the value of the resourceLocations property.
     * 
     * @param value
     *     allowed object is
     *     {@link ArrayOfTns2Location }
     *     
     */
    public void setResourceLocations(ArrayOfTns2Location value) {
        this.resourceLocations = value;
    }

    /**
     * Gets the value of the sourceId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSourceId() {
        return sourceId;
    }

    /**
     * Sets the value of the sourceId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSourceId(String value) {
        this.sourceId = value;
    }

    /**
     * Gets the value of the timestamp property.
     * 
     * @return
     *     possible object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public XMLGregorianCalendar getTimestamp() {
        return timestamp;
    }

    /**
     * Sets the value of the timestamp property.
     * 
     * @param value
     *     allowed object is
     *     {@link XMLGregorianCalendar }
     *     
     */
    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setType(String value) {
        this.type = value;
    }

    /**
     * Gets the value of the userId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Sets the value of the userId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserId(String value) {
        this.userId = value;
    }

}
