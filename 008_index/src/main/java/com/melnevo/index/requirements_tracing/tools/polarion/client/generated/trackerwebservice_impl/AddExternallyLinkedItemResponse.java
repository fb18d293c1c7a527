/*
 * Maps the addExternallyLinkedItemResponse root element, keeping its single boolean child
 * addExternallyLinkedItemReturn in a field read through isAddExternallyLinkedItemReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addExternallyLinkedItemReturn"})
@XmlRootElement(name = "addExternallyLinkedItemResponse")
public class AddExternallyLinkedItemResponse {

    // A missing element leaves this primitive at its default of false, which is the same as a
    // false reply.
    protected boolean addExternallyLinkedItemReturn;

    public boolean isAddExternallyLinkedItemReturn() {
        return addExternallyLinkedItemReturn;
    }

    public void setAddExternallyLinkedItemReturn(boolean value) {
        this.addExternallyLinkedItemReturn = value;
    }

}
