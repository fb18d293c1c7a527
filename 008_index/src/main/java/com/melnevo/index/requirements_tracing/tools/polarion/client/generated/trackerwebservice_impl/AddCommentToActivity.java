/*
 * Carries an addCommentToActivity request: an activity's global id string and the comment body as
 * a Text value, emitted in that order as children of a root addCommentToActivity element. Both
 * fields are set by the caller before marshalling.
 */
package com.melnevo.index.requirements_tracing.tools.polarion.client.generated.trackerwebservice_impl;

import com.melnevo.index.requirements_tracing.tools.polarion.client.generated.types.Text;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"activityGlobalId", "commentText"})
@XmlRootElement(name = "addCommentToActivity")
public class AddCommentToActivity {

    @XmlElement(required = true)
    protected String activityGlobalId;
    // Holds the comment text as the shared Text type, whose own binding decides how it is written.
    @XmlElement(required = true)
    protected Text commentText;

    public String getActivityGlobalId() {
        return activityGlobalId;
    }

    public void setActivityGlobalId(String value) {
        this.activityGlobalId = value;
    }

    public Text getCommentText() {
        return commentText;
    }

    public void setCommentText(Text value) {
        this.commentText = value;
    }

}
