package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Change;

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
 *         <element name="generateHistoryReturn" type="{http://trackerwebservice_types.ws.polarion.xom.com}Change" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"generateHistoryReturn"})
@XmlRootElement(name = "generateHistoryResponse")
public class GenerateHistoryResponse {

    // Each Change in this list comes from one generateHistoryReturn element of the response, kept
    // in document order.
    @XmlElement(required = true)
    protected List<Change> generateHistoryReturn;

    /**
     * Gets the value of the generateHistoryReturn property.
     * <p>
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a {@code set} method for the generateHistoryReturn property.
     * <p>
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGenerateHistoryReturn().add(newItem);
     * </pre>
     * <p>
     * <p>
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Change }
     */
    public List<Change> getGenerateHistoryReturn() {
        // A response without any generateHistoryReturn elements leaves the field null after
        // unmarshalling, and this check turns that into an empty list.
        if (generateHistoryReturn == null) {
            generateHistoryReturn = new ArrayList<Change>();
        }
        // Callers receive the list this object holds, not a copy, so sorting or removing items
        // changes the response object itself.
        return this.generateHistoryReturn;
    }

}
