/*
 * Response wrapper unmarshalled from a canCommentActivityResponse element, exposing its one
 * boolean result through isCanCommentActivityReturn.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "canCommentActivityReturn"
})
@XmlRootElement(name = "canCommentActivityResponse")
public class CanCommentActivityResponse {

    // A primitive, so when the element is absent the value reads as false rather than null, and
    // that looks the same as a real false answer.
    protected boolean canCommentActivityReturn;

    public boolean isCanCommentActivityReturn() {
        return canCommentActivityReturn;
    }

    public void setCanCommentActivityReturn(boolean value) {
        this.canCommentActivityReturn = value;
    }

}
