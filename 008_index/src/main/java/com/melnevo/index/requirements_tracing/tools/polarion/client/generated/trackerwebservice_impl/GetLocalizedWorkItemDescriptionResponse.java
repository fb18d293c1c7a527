package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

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
 *         &lt;element name="getLocalizedWorkItemDescriptionReturn" type="{http://ws.polarion.com/types}text"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getLocalizedWorkItemDescriptionReturn"
})
@XmlRootElement(name = "getLocalizedWorkItemDescriptionResponse")
public class GetLocalizedWorkItemDescriptionResponse {

    // Typed as Text from the shared types namespace, not as a plain string. It is null if the
    // element is absent.
    @XmlElement(required = true)
    protected Text getLocalizedWorkItemDescriptionReturn;

    /**
     * Gets the value of the getLocalizedWorkItemDescriptionReturn property.
     * 
     * @return
     *     possible object is
     *     {@link Text }
     *     
     */
    public Text getGetLocalizedWorkItemDescriptionReturn() {
        // May return null. The caller must check before reading content.
        return getLocalizedWorkItemDescriptionReturn;
    }

    /**
     * Sets the value of the getLocalizedWorkItemDescriptionReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link Text }
     *     
     */
    public void setGetLocalizedWorkItemDescriptionReturn(Text value) {
        // Stores the reference itself.
        this.getLocalizedWorkItemDescriptionReturn = value;
    }

}
