package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sets recursion level for the item descriptor dto.
 */
public enum ETfvcRecursionType {

    /**
     * Only the item at the specified path
     */
    @JsonProperty("none")
    NONE,

    /**
     * Immediate children of a folder
     */
    @JsonProperty("oneLevel")
    ONE_LEVEL,

    /**
     * Immediate children and nested empty folders
     */
    @JsonProperty("oneLevelPlusNestedEmptyFolders")
    ONE_LEVEL_PLUS_NESTED_EMPTY_FOLDERS,

    /**
     * All descendants
     */
    @JsonProperty("full")
    FULL
}
