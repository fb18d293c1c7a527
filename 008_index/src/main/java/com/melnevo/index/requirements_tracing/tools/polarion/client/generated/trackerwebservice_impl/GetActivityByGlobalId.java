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
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="activityGlobalId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"activityGlobalId"})
@XmlRootElement(name = "getActivityByGlobalId")
public class GetActivityByGlobalId {

    // Required in the schema, but the setter takes null without a check; any check happens only
    // when marshalling with validation.
    @XmlElement(required = true)
    protected String activityGlobalId;

    /**
     * Gets the value of the activityGlobalId property.
     *
     * @return possible object is
     * {@link String }
     */
    public String getActivityGlobalId() {
        return activityGlobalId;
    }

    /**
     * Sets the value of the activityGlobalId property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setActivityGlobalId(String value) {
        this.activityGlobalId = value;
    }

}
