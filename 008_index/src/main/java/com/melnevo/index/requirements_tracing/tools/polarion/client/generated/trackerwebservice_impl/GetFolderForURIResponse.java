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
 *         <element name="getFolderForURIReturn" type="{http://ws.polarion.com/TrackerWebService-types}Folder"/>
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
    "getFolderForURIReturn"
})
@XmlRootElement(name = "getFolderForURIResponse")
public class GetFolderForURIResponse {

    // This holds a single Folder, not a list, so a missing element leaves it null. Callers must
    // check for null.
    @XmlElement(required = true)
    protected Folder getFolderForURIReturn;

    /**
     * Gets the value of the getFolderForURIReturn property.
     * 
     * @return
     *     possible object is
     *     {@link Folder }
     *     
     */
    public Folder getGetFolderForURIReturn() {
        return getFolderForURIReturn;
    }

    /**
     * Sets the value of the getFolderForURIReturn property.
     * 
     * @param value
     *     allowed object is
     *     {@link Folder }
     *     
     */
    public void setGetFolderForURIReturn(Folder value) {
        // Replaces any earlier value.
        this.getFolderForURIReturn = value;
    }

}
