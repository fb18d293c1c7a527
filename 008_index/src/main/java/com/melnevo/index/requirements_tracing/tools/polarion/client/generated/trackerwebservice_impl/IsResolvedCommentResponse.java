package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         &lt;element name="isResolvedCommentReturn" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
        "isResolvedCommentReturn"
})
@XmlRootElement(name = "isResolvedCommentResponse")
public class IsResolvedCommentResponse {

    // Defaults to false when the element is absent, which looks the same as a false answer.
    protected boolean isResolvedCommentReturn;

    /**
     * Gets the value of the isResolvedCommentReturn property.
     */
    public boolean isIsResolvedCommentReturn() {
        // The doubled "is" in the name comes from the field already starting with "is".
        return isResolvedCommentReturn;
    }

    /**
     * Sets the value of the isResolvedCommentReturn property.
     */
    public void setIsResolvedCommentReturn(boolean value) {
        // Plain assignment; nothing else changes.
        this.isResolvedCommentReturn = value;
    }

}
