package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.EnumOptionId;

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
 *         <element name="getAllEnumOptionIdsForIdReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}EnumOptionId" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAllEnumOptionIdsForIdReturn"})
@XmlRootElement(name = "getAllEnumOptionIdsForIdResponse")
public class GetAllEnumOptionIdsForIdResponse {

    // Unbounded in the schema, so any number of EnumOptionId elements, zero included, map into
    // this list.
    @XmlElement(required = true)
    protected List<EnumOptionId> getAllEnumOptionIdsForIdReturn;

    /**
     * Gets the value of the getAllEnumOptionIdsForIdReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAllEnumOptionIdsForIdReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllEnumOptionIdsForIdReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOptionId }
     */
    public List<EnumOptionId> getGetAllEnumOptionIdsForIdReturn() {
        // An empty or missing result reads as an empty list, so callers can iterate without a null
        // check.
        if (getAllEnumOptionIdsForIdReturn == null) {
            getAllEnumOptionIdsForIdReturn = new ArrayList<EnumOptionId>();
        }
        // This is the list held by the object, and changes made through it stay in the object.
        return this.getAllEnumOptionIdsForIdReturn;
    }

}
