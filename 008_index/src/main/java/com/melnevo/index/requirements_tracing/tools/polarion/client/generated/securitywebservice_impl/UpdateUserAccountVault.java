package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.securitywebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * A wrapper class for data transfer of vaultKey, userName, and password String data.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "vaultKey",
    "userName",
    "password"
})
@XmlRootElement(name = "updateUserAccountVault")
public class UpdateUserAccountVault {

    // propOrder sends vaultKey, then userName, then password; the element order is part of the
    // request format.
    @XmlElement(required = true)
    protected String vaultKey;
    @XmlElement(required = true)
    protected String userName;
    // The password is held as a plain String and marshalled as element text.
    @XmlElement(required = true)
    protected String password;

    /**
     * Gets the value of the vaultKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVaultKey() {
        return vaultKey;
    }

    /**
     * Sets the value of the vaultKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVaultKey(String value) {
        this.vaultKey = value;
    }

    /**
     * Gets the value of the userName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        // Returns whatever was set; nothing here hides or clears the value after use.
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        this.password = value;
    }

}
