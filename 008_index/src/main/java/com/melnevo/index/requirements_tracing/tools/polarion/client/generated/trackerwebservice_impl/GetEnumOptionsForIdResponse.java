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
 *         <element name="getEnumOptionsForIdReturn" type="{http://ws.polarion.com/TrackerWebService-types}EnumOption" maxOccurs="unbounded"/>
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
    "getEnumOptionsForIdReturn"
})
@XmlRootElement(name = "getEnumOptionsForIdResponse")
public class GetEnumOptionsForIdResponse {

    // The schema declares this element with maxOccurs unbounded and no minOccurs, so a valid
    // response holds one or more options. The required flag does not check how many elements there
    // are.
    @XmlElement(required = true)
    protected List<EnumOption> getEnumOptionsForIdReturn;

    /**
     * Gets the value of the getEnumOptionsForIdReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getEnumOptionsForIdReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetEnumOptionsForIdReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     * 
     * 
     */
    public List<EnumOption> getGetEnumOptionsForIdReturn() {
        // Unmarshalling leaves this field null when no element of that name was read, so the list
        // is created on first access. Callers never see null and can add to the result directly.
        if (getEnumOptionsForIdReturn == null) {
            // The new list is stored in the field, so every later call returns this same live
            // list. Items added through the getter are marshalled with this object.
            getEnumOptionsForIdReturn = new ArrayList<EnumOption>();
        }
        return this.getEnumOptionsForIdReturn;
    }

}
