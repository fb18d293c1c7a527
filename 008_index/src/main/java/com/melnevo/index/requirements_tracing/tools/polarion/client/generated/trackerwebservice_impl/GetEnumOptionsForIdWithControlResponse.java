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
 *         <element name="getEnumOptionsForIdWithControlReturn" type="{http://ws.polarion.com/TrackerWebService-types}EnumOption" maxOccurs="unbounded"/>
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
    "getEnumOptionsForIdWithControlReturn"
})
@XmlRootElement(name = "getEnumOptionsForIdWithControlResponse")
public class GetEnumOptionsForIdWithControlResponse {

    // The schema allows one or more options. The list is the only way to read or change them,
    // because no setter exists.
    @XmlElement(required = true)
    protected List<EnumOption> getEnumOptionsForIdWithControlReturn;

    /**
     * Gets the value of the getEnumOptionsForIdWithControlReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getEnumOptionsForIdWithControlReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetEnumOptionsForIdWithControlReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     * 
     * 
     */
    public List<EnumOption> getGetEnumOptionsForIdWithControlReturn() {
        // Created lazily, so the getter never returns null, even when the response held no
        // elements of this name.
        if (getEnumOptionsForIdWithControlReturn == null) {
            // The list is kept in the field, so later reads and writes all go through this same
            // instance.
            getEnumOptionsForIdWithControlReturn = new ArrayList<EnumOption>();
        }
        return this.getEnumOptionsForIdWithControlReturn;
    }

}
