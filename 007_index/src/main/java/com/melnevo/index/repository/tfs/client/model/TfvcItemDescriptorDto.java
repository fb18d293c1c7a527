package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A dto object representation for the item descriptors used in the payload for the GetItems rest call.
 */
public class TfvcItemDescriptorDto {

    @JsonProperty("path")
    private String path;

    @JsonProperty("recursionLevel")
    private final ETfvcRecursionType recursionLevel;

    /**
     * Written as JSON "version". With versionType CHANGESET, the API reads it as a changeset id.
     */
    @JsonProperty("version")
    private final String revision;

    /**
     * Final and set in place, so every descriptor sends "none" and no constructor can change it.
     */
    @JsonProperty("versionOption")
    private final String versionOption = "none";

    @JsonProperty("versionType")
    private final ETfvcVersionType versionType;

    public String getPath() {
        return path;
    }

    /**
     * This public constructor always uses ETfvcVersionType.CHANGESET, so the revision passed in is
     * treated as a changeset id.
     */
    public TfvcItemDescriptorDto(String path, String revision, ETfvcRecursionType recursionLevel) {
        this(path, revision, recursionLevel, ETfvcVersionType.CHANGESET);
    }

    private TfvcItemDescriptorDto(String path, String revision, ETfvcRecursionType recursionLevel, ETfvcVersionType versionType) {
        this.path = path;
        this.recursionLevel = recursionLevel;
        this.revision = revision;
        this.versionType = versionType;
    }
}
