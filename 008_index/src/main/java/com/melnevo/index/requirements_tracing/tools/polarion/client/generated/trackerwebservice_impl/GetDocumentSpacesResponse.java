package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="getDocumentSpacesReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDocumentSpacesReturn"})
@XmlRootElement(name = "getDocumentSpacesResponse")
public class GetDocumentSpacesResponse {

    // Lists document space names as strings; JAXB adds one entry per getDocumentSpacesReturn
    // element it reads, keeping their order.
    @XmlElement(required = true)
    protected List<String> getDocumentSpacesReturn;

    /**
     * Gets the value of the getDocumentSpacesReturn property, creating the list on first access.
     *
     * @return the live list, never {@code null}
     *
     */
    public List<String> getGetDocumentSpacesReturn() {
        // A response with no elements yields an empty list here, not null.
        if (getDocumentSpacesReturn == null) {
            getDocumentSpacesReturn = new ArrayList<>();
        }
        return this.getDocumentSpacesReturn;
    }

}
