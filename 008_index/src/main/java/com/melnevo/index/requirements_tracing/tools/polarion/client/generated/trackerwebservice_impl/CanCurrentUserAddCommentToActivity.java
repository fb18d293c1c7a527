/*
 * Request wrapper marshalled as a canCurrentUserAddCommentToActivity element whose only child is
 * the activityGlobalId string. The anonymous XmlType ties this type to that one root element.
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
@XmlRootElement(name = "canCurrentUserAddCommentToActivity")
public class CanCurrentUserAddCommentToActivity {

    // Required in the schema, yet a null value here is simply omitted when JAXB marshals the
    // request.
    @XmlElement(required = true)
    protected String activityGlobalId;

    public String getActivityGlobalId() {
        return activityGlobalId;
    }

    public void setActivityGlobalId(String value) {
        this.activityGlobalId = value;
    }

}
