/*
 * Binds the addLinkedItemWithRevResponse root element, copying its single boolean child into
 * addLinkedItemWithRevReturn for the is-getter.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"addLinkedItemWithRevReturn"})
@XmlRootElement(name = "addLinkedItemWithRevResponse")
public class AddLinkedItemWithRevResponse {

    // Left at the primitive default of false when the reply has no such element, so absence looks
    // like a false result.
    protected boolean addLinkedItemWithRevReturn;

    public boolean isAddLinkedItemWithRevReturn() {
        return addLinkedItemWithRevReturn;
    }

    public void setAddLinkedItemWithRevReturn(boolean value) {
        this.addLinkedItemWithRevReturn = value;
    }

}
