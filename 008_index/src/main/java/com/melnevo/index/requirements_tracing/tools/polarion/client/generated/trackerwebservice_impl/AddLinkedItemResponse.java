/*
 * Maps the addLinkedItemResponse root element; JAXB stores its one boolean child in
 * addLinkedItemReturn for isAddLinkedItemReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addLinkedItemReturn"})
@XmlRootElement(name = "addLinkedItemResponse")
public class AddLinkedItemResponse {

    // Starts at false as a primitive, so the value cannot show whether the element was present at
    // all.
    protected boolean addLinkedItemReturn;

    public boolean isAddLinkedItemReturn() {
        return addLinkedItemReturn;
    }

    public void setAddLinkedItemReturn(boolean value) {
        this.addLinkedItemReturn = value;
    }

}
