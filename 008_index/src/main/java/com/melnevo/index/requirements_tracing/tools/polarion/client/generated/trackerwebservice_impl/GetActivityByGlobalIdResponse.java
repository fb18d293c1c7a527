package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Activity;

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
 *         <element name="getActivityByGlobalIdReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}Activity"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getActivityByGlobalIdReturn"})
@XmlRootElement(name = "getActivityByGlobalIdResponse")
public class GetActivityByGlobalIdResponse {

    // The response carries exactly one Activity, which is not a list, so this getter may return
    // null if the element is missing.
    @XmlElement(required = true)
    protected Activity getActivityByGlobalIdReturn;

    /**
     * Gets the value of the getActivityByGlobalIdReturn property.
     *
     * @return possible object is
     * {@link Activity }
     */
    public Activity getGetActivityByGlobalIdReturn() {
        // No lazy default exists for single values, so callers must handle null themselves.
        return getActivityByGlobalIdReturn;
    }

    /**
     * Sets the value of the getActivityByGlobalIdReturn property.
     *
     * @param value allowed object is
     *              {@link Activity }
     */
    public void setGetActivityByGlobalIdReturn(Activity value) {
        this.getActivityByGlobalIdReturn = value;
    }

}
