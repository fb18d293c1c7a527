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
 *         &lt;element name="getDefinedCustomFieldKeysReturn" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"getDefinedCustomFieldKeysReturn"})
@XmlRootElement(name = "getDefinedCustomFieldKeysResponse")
public class GetDefinedCustomFieldKeysResponse {

    // The schema requires at least one key, but JAXB leaves this field null when no element
    // arrives, so an empty response is possible.
    @XmlElement(required = true)
    protected List<String> getDefinedCustomFieldKeysReturn;

    /**
     * Gets the value of the getDefinedCustomFieldKeysReturn property, creating the list on first access.
     *
     * @return the live list, never {@code null}
     *
     */
    public List<String> getGetDefinedCustomFieldKeysReturn() {
        // Lazy creation keeps callers free of null checks; the list returned is the field itself,
        // so adding to it changes what gets marshalled.
        if (getDefinedCustomFieldKeysReturn == null) {
            getDefinedCustomFieldKeysReturn = new ArrayList<>();
        }
        // There is no setter: callers fill or clear this same list instead of replacing it.
        return this.getDefinedCustomFieldKeysReturn;
    }

}
