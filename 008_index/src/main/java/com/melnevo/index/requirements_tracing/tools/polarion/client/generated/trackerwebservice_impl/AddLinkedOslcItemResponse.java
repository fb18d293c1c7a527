/*
 * Maps the addLinkedOslcItemResponse root element and keeps its one boolean child in
 * addLinkedOslcItemReturn, read with isAddLinkedOslcItemReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addLinkedOslcItemReturn"})
@XmlRootElement(name = "addLinkedOslcItemResponse")
public class AddLinkedOslcItemResponse {

    // As a primitive this defaults to false, so a reply lacking the element is indistinguishable
    // from a false reply.
    protected boolean addLinkedOslcItemReturn;

    public boolean isAddLinkedOslcItemReturn() {
        return addLinkedOslcItemReturn;
    }

    public void setAddLinkedOslcItemReturn(boolean value) {
        this.addLinkedOslcItemReturn = value;
    }

}
