/*
 * Holds the author identity of a changeset as read from JSON, keeping only its "id" and
 * "uniqueName" strings.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TfvcIdentityRefDto {

    @JsonProperty("id")
    String id;

    @JsonProperty("uniqueName")
    String uniqueName;

    public String getId() {
        return id;
    }

    public String getUniqueName() {
        return uniqueName;
    }
}
