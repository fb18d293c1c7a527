package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_types.ProductLicense;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of a getProductLicenseReturn object.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getProductLicenseReturn"
})
@XmlRootElement(name = "getProductLicenseResponse")
public class GetProductLicenseResponse {

    // The element is marked required in the schema, but JAXB does not enforce that on unmarshal,
    // so this field stays null when the server omits it.
    @XmlElement(required = true)
    protected ProductLicense getProductLicenseReturn;

    /**
     * Gets the value of the getProductLicenseReturn property.
     * 
     * @return
     *     possible object is
     *     {@link ProductLicense }
     *     
     */
    public ProductLicense getGetProductLicenseReturn() {
        // Returns null if the response carried no license element.
        return getProductLicenseReturn;
    }

    /**
     * Sets the value of the getProductLicenseReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProductLicense }
     *     
     */
    public void setGetProductLicenseReturn(ProductLicense value) {
        this.getProductLicenseReturn = value;
    }

}
