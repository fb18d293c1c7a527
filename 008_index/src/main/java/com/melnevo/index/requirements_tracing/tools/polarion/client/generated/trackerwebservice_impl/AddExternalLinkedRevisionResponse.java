/*
 * Binds the addExternalLinkedRevisionResponse root element, copying its one boolean child into
 * addExternalLinkedRevisionReturn for the is-getter to read.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addExternalLinkedRevisionReturn"})
@XmlRootElement(name = "addExternalLinkedRevisionResponse")
public class AddExternalLinkedRevisionResponse {

    // Because this is a primitive, it holds false until unmarshalling sets it, so an absent
    // element reads as false.
    protected boolean addExternalLinkedRevisionReturn;

    public boolean isAddExternalLinkedRevisionReturn() {
        return addExternalLinkedRevisionReturn;
    }

    public void setAddExternalLinkedRevisionReturn(boolean value) {
        this.addExternalLinkedRevisionReturn = value;
    }

}
