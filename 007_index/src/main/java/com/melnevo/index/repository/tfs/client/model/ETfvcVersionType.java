package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The type of version for the item descriptor dto.
 */
public enum ETfvcVersionType {

    /**
     * A changeset ID.
     */
    @JsonProperty("changeset")
    CHANGESET,

    /**
     * The last changeset.
     */
    @JsonProperty("latest")
    LATEST
}
