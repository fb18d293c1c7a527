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
 *         <element name="getAllEnumOptionsForIdReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}EnumOption" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAllEnumOptionsForIdReturn"})
@XmlRootElement(name = "getAllEnumOptionsForIdResponse")
public class GetAllEnumOptionsForIdResponse {

    // Holds full EnumOption values, not ids, one per getAllEnumOptionsForIdReturn element.
    @XmlElement(required = true)
    protected List<EnumOption> getAllEnumOptionsForIdReturn;

    /**
     * Gets the value of the getAllEnumOptionsForIdReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAllEnumOptionsForIdReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllEnumOptionsForIdReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOption }
     */
    public List<EnumOption> getGetAllEnumOptionsForIdReturn() {
        // A missing element list becomes an empty ArrayList the first time it is read.
        if (getAllEnumOptionsForIdReturn == null) {
            getAllEnumOptionsForIdReturn = new ArrayList<EnumOption>();
        }
        // The caller shares this list with the response object, since no copy is made.
        return this.getAllEnumOptionsForIdReturn;
    }

}
