package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.PdfProperties;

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
 *         &lt;element name="uri" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="exportPdfProperties" type="{http://ws.polarion.com/trackerwebservice-types}PdfProperties"/>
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
    "uri",
    "exportPdfProperties"
})
@XmlRootElement(name = "exportDocumentToPDF")
public class ExportDocumentToPDF {

    // The uri must come before exportPdfProperties, following propOrder, and both elements are
    // required by the schema.
    @XmlElement(required = true)
    protected String uri;
    // Marshalled as a nested element of the schema's PdfProperties type; a null value drops the
    // element from the request.
    @XmlElement(required = true)
    protected PdfProperties exportPdfProperties;

    /**
     * Gets the value of the uri property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUri() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUri(String value) {
        this.uri = value;
    }

    /**
     * Gets the value of the exportPdfProperties property.
     * 
     * @return
     *     possible object is
     *     {@link PdfProperties }
     *     
     */
    public PdfProperties getExportPdfProperties() {
        // Returns the held PdfProperties instance itself, so changes made through it affect this
        // request.
        return exportPdfProperties;
    }

    /**
     * Sets the value of the exportPdfProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link PdfProperties }
     *     
     */
    public void setExportPdfProperties(PdfProperties value) {
        this.exportPdfProperties = value;
    }

}
