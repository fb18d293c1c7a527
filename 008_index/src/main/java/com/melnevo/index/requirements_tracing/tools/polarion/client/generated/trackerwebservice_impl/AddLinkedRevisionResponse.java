/*
 * Binds the addLinkedRevisionResponse root element, whose single boolean child JAXB writes into
 * addLinkedRevisionReturn for the is-getter.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addLinkedRevisionReturn"})
@XmlRootElement(name = "addLinkedRevisionResponse")
public class AddLinkedRevisionResponse {

    // A primitive field that stays false when the element is absent, so false does not prove the
    // reply said so.
    protected boolean addLinkedRevisionReturn;

    public boolean isAddLinkedRevisionReturn() {
        return addLinkedRevisionReturn;
    }

    public void setAddLinkedRevisionReturn(boolean value) {
        this.addLinkedRevisionReturn = value;
    }

}
