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
 *         <element name="getFilteredEnumOptionsForKeyReturn" type="{http://ws.polarion.com/TrackerWebService-types}EnumOption" maxOccurs="unbounded"/>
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
    "getFilteredEnumOptionsForKeyReturn"
})
@XmlRootElement(name = "getFilteredEnumOptionsForKeyResponse")
public class GetFilteredEnumOptionsForKeyResponse {

    // The element repeats once per option.
    @XmlElement(required = true)
    protected List<EnumOption> getFilteredEnumOptionsForKeyReturn;

    /**
     * Gets the value of the getFilteredEnumOptionsForKeyReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getFilteredEnumOptionsForKeyReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetFilteredEnumOptionsForKeyReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     * 
     * 
     */
    public List<EnumOption> getGetFilteredEnumOptionsForKeyReturn() {
        // Creates an empty list on first access, so callers never get null.
        if (getFilteredEnumOptionsForKeyReturn == null) {
            // The list is stored in the field, so it stays live within the JAXB object.
            getFilteredEnumOptionsForKeyReturn = new ArrayList<EnumOption>();
        }
        return this.getFilteredEnumOptionsForKeyReturn;
    }

}
