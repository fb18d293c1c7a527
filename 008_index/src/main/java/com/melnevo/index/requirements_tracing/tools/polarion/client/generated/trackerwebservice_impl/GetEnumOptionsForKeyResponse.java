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
 *         <element name="getEnumOptionsForKeyReturn" type="{http://ws.polarion.com/TrackerWebService-types}EnumOption" maxOccurs="unbounded"/>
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
    "getEnumOptionsForKeyReturn"
})
@XmlRootElement(name = "getEnumOptionsForKeyResponse")
public class GetEnumOptionsForKeyResponse {

    // The element repeats, with maxOccurs unbounded, for each returned option.
    @XmlElement(required = true)
    protected List<EnumOption> getEnumOptionsForKeyReturn;

    /**
     * Gets the value of the getEnumOptionsForKeyReturn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getEnumOptionsForKeyReturn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetEnumOptionsForKeyReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     * 
     * 
     */
    public List<EnumOption> getGetEnumOptionsForKeyReturn() {
        // Null means nothing has been unmarshalled or added yet. An empty list is created here so
        // callers can add to it straight away.
        if (getEnumOptionsForKeyReturn == null) {
            // Storing the list in the field keeps it live, so changes to the returned list show up
            // in the marshalled output.
            getEnumOptionsForKeyReturn = new ArrayList<EnumOption>();
        }
        return this.getEnumOptionsForKeyReturn;
    }

}
