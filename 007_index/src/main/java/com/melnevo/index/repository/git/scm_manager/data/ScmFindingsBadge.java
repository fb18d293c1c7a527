package com.melnevo.index.repository.git.scm_manager.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * These are used to store the pull request specific finding badge to push the changes through the API to SCM-Manager
 */
public record ScmFindingsBadge(@JsonProperty("content") String content) {

    /**
     * Lets Jackson build the badge from a JSON object with a single "content" property.
     */
    @JsonCreator
    public ScmFindingsBadge {
    }

    /**
     * Same value as content(); exposes it to callers that use getter-style access.
     */
    public String getContent() {
        return content;
    }

    @JsonProperty("content")
    public String content() {
        return content;
    }
}
