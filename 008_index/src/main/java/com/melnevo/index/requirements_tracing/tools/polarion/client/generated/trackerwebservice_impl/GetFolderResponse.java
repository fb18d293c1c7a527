package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_types.Folder;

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
 * <pre>{@code
 * <complexType>
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="getFolderReturn" type="{http://ws.polarion.com/TrackerWebService-types}Folder"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * }</pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "getFolderReturn"
})
@XmlRootElement(name = "getFolderResponse")
public class GetFolderResponse {

    // A single required Folder. It stays null if the element is absent.
    @XmlElement(required = true)
    protected Folder getFolderReturn;

    /**
     * Gets the value of the getFolderReturn property.
     * 
     * @return
     *     possible object is
     *     {@link Folder }
     *     
     */
    public Folder getGetFolderReturn() {
        return getFolderReturn;
    }

    /**
     * Sets the value of the getFolderReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link Folder }
     *     
     */
    public void setGetFolderReturn(Folder value) {
        // Replaces any earlier value.
        this.getFolderReturn = value;
    }

}
