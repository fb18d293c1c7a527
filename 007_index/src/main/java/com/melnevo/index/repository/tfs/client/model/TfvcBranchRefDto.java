/*
 * Holds a branch reference read from JSON, keeping only its "path" string.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TfvcBranchRefDto {

    @JsonProperty("path")
    private String path;

    public String getPath() {
        return path;
    }
}
