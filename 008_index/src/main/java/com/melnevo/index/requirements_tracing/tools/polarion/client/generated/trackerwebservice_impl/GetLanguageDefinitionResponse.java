package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.LanguageDefinition;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         &lt;element name="getLanguageDefinitionReturn" type="{http://ws.polarion.com/TrackerWebService-types}languageDefinition"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLanguageDefinitionReturn"
})
@XmlRootElement(name = "getLanguageDefinitionResponse")
public class GetLanguageDefinitionResponse {

    // Marked required for the schema, but nothing in this class checks it, so the field stays null
    // until unmarshalling or the setter fills it. Field access means JAXB writes this field
    // directly and bypasses the setter.
    @XmlElement(required = true)
    protected LanguageDefinition getLanguageDefinitionReturn;

    /**
     * Gets the value of the getLanguageDefinitionReturn property.
     * 
     * @return
     *     possible object is
     *     {@link LanguageDefinition }
     *     
     */
    public LanguageDefinition getGetLanguageDefinitionReturn() {
        // Returns null when the response carried no element or the object was built by hand.
        // Callers must check before use.
        return getLanguageDefinitionReturn;
    }

    /**
     * Sets the value of the getLanguageDefinitionReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link LanguageDefinition }
     *     
     */
    public void setGetLanguageDefinitionReturn(LanguageDefinition value) {
        // Accepts null. Marshalling a null here leaves out an element the schema requires.
        this.getLanguageDefinitionReturn = value;
    }

}
