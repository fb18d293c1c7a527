package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOption;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getEnumOptionsForKeyWithControlReturn" type="{http://ws.polarion.com/TrackerWebService-types}EnumOption" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getEnumOptionsForKeyWithControlReturn"
})
@XmlRootElement(name = "getEnumOptionsForKeyWithControlResponse")
public class GetEnumOptionsForKeyWithControlResponse {

    // The schema allows one or more options, and the field has no setter.
    @XmlElement(required = true)
    protected List<EnumOption> getEnumOptionsForKeyWithControlReturn;

    /**
     * Gets the value of the getEnumOptionsForKeyWithControlReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getEnumOptionsForKeyWithControlReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetEnumOptionsForKeyWithControlReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     * 
     * 
     */
    public List<EnumOption> getGetEnumOptionsForKeyWithControlReturn() {
        // Lazy creation means a response with no matching elements still yields an empty list
        // rather than null.
        if (getEnumOptionsForKeyWithControlReturn == null) {
            // Only created once. Later calls return this same instance.
            getEnumOptionsForKeyWithControlReturn = new ArrayList<EnumOption>();
        }
        return this.getEnumOptionsForKeyWithControlReturn;
    }

}
