package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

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
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="exportDocumentToPDFReturn" type="{http://www.w3.org/2001/XMLSchema}base64Binary"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "exportDocumentToPDFReturn"
})
@XmlRootElement(name = "exportDocumentToPDFResponse")
public class ExportDocumentToPDFResponse {

    // The xsd:base64Binary type maps to byte[], so JAXB decodes the base64 text into raw bytes
    // when it unmarshals the response.
    @XmlElement(required = true)
    protected byte[] exportDocumentToPDFReturn;

    /**
     * Gets the value of the exportDocumentToPDFReturn property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getExportDocumentToPDFReturn() {
        // Returns the array itself without copying, so writing to it changes the stored bytes; the
        // result is null if the element was missing.
        return exportDocumentToPDFReturn;
    }

    /**
     * Sets the value of the exportDocumentToPDFReturn property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setExportDocumentToPDFReturn(byte[] value) {
        // The array is stored as given, without a copy.
        this.exportDocumentToPDFReturn = value;
    }

}
