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
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getAllEnumOptionsForKeyReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}EnumOption" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAllEnumOptionsForKeyReturn"})
@XmlRootElement(name = "getAllEnumOptionsForKeyResponse")
public class GetAllEnumOptionsForKeyResponse {

    // One entry per getAllEnumOptionsForKeyReturn element, in the order they arrive.
    @XmlElement(required = true)
    protected List<EnumOption> getAllEnumOptionsForKeyReturn;

    /**
     * Gets the value of the getAllEnumOptionsForKeyReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAllEnumOptionsForKeyReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllEnumOptionsForKeyReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     */
    public List<EnumOption> getGetAllEnumOptionsForKeyReturn() {
        // Callers get an empty list rather than null when no options came back.
        if (getAllEnumOptionsForKeyReturn == null) {
            getAllEnumOptionsForKeyReturn = new ArrayList<EnumOption>();
        }
        // The live list is returned, so changes made through it change this object.
        return this.getAllEnumOptionsForKeyReturn;
    }

}
