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
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="getModuleUrisReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getModuleUrisReturn"
})
@XmlRootElement(name = "getModuleUrisResponse")
public class GetModuleUrisResponse {

    // Required and unbounded in the schema. This field is null until the getter or unmarshalling
    // creates it.
    @XmlElement(required = true)
    protected List<String> getModuleUrisReturn;

    /**
     * Gets the value of the getModuleUrisReturn property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the getModuleUrisReturn property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getGetModuleUrisReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getGetModuleUrisReturn() {
        // When no URIs were received, the getter yields an empty list instead of null.
        if (getModuleUrisReturn == null) {
            // Stored, so the same list is returned on each call.
            getModuleUrisReturn = new ArrayList<>();
        }
        // The live list is returned, and edits change this object.
        return this.getModuleUrisReturn;
    }

}
