/*
 * Request wrapper that JAXB marshals into a canCommentActivity element with one activityGlobalId
 * child. FIELD access binds the field directly, so the getter and setter only pass the value
 * through.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "activityGlobalId"
})
@XmlRootElement(name = "canCommentActivity")
public class CanCommentActivity {

    // Marked required in the schema, but JAXB leaves a null field out of the output instead of
    // rejecting it.
    @XmlElement(required = true)
    protected String activityGlobalId;

    public String getActivityGlobalId() {
        return activityGlobalId;
    }

    public void setActivityGlobalId(String value) {
        this.activityGlobalId = value;
    }

}
