/*
 * Keeps the tracker id and its owning project from a tracker response. getProjectId needs the
 * project reference to be present.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.ProjectReference;

public class Tracker {

    @JsonProperty("id")
    private int id;

    @JsonProperty("project")
    private ProjectReference projectReference;

    public int getProjectId() {
        return this.projectReference.getId();
    }


}
