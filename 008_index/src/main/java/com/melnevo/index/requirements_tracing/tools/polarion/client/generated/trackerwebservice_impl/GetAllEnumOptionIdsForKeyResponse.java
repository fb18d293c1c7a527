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
 *         <element name="getAllEnumOptionIdsForKeyReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}EnumOptionId" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getAllEnumOptionIdsForKeyReturn"})
@XmlRootElement(name = "getAllEnumOptionIdsForKeyResponse")
public class GetAllEnumOptionIdsForKeyResponse {

    // Each EnumOptionId element in the response adds one entry, kept in document order.
    @XmlElement(required = true)
    protected List<EnumOptionId> getAllEnumOptionIdsForKeyReturn;

    /**
     * Gets the value of the getAllEnumOptionIdsForKeyReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the getAllEnumOptionIdsForKeyReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGetAllEnumOptionIdsForKeyReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link EnumOptionId }
     */
    public List<EnumOptionId> getGetAllEnumOptionIdsForKeyReturn() {
        // Lazy creation means a response with no matching options gives an empty list instead of
        // null.
        if (getAllEnumOptionIdsForKeyReturn == null) {
            getAllEnumOptionIdsForKeyReturn = new ArrayList<EnumOptionId>();
        }
        // The live list is returned, so changes from the caller stay in this response object.
        return this.getAllEnumOptionIdsForKeyReturn;
    }

}
