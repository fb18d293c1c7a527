/*
 * Describes one version-controlled item returned in JSON: its path, url, branch and folder flags,
 * and the changeset of its version.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TfvcItemDto {

    @JsonProperty("path")
    private String path;

    @JsonProperty("isBranch")
    private boolean isBranch;

    @JsonProperty("url")
    private String url;

    @JsonProperty("isFolder")
    private boolean isFolder;

    /**
     * Filled from the JSON number "version". Being an int, it stays 0 when the key is absent.
     */
    @JsonProperty("version")
    private int changesetId;

    public String getPath() {
        return path;
    }

    public boolean getIsBranch() {
        return isBranch;
    }

    public boolean getIsFolder() {
        return isFolder;
    }

    public int getChangesetId() {
        return changesetId;
    }

    public String getUrl() { return url; }
}
