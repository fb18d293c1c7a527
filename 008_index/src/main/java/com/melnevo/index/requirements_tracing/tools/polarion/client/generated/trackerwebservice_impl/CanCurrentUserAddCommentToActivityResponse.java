/*
 * Response wrapper unmarshalled from a canCurrentUserAddCommentToActivityResponse element,
 * carrying a single boolean answer read through the is-prefixed getter.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "canCurrentUserAddCommentToActivityReturn"
})
@XmlRootElement(name = "canCurrentUserAddCommentToActivityResponse")
public class CanCurrentUserAddCommentToActivityResponse {

    // Primitive boolean defaulting to false, so a response missing this element is
    // indistinguishable from an explicit false.
    protected boolean canCurrentUserAddCommentToActivityReturn;

    public boolean isCanCurrentUserAddCommentToActivityReturn() {
        return canCurrentUserAddCommentToActivityReturn;
    }

    public void setCanCurrentUserAddCommentToActivityReturn(boolean value) {
        this.canCurrentUserAddCommentToActivityReturn = value;
    }

}
