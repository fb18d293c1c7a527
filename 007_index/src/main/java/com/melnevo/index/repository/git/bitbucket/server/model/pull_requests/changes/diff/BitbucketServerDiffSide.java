/*
 * Reads one side of a diff, taking the path text from the JSON toString key.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.changes.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

class BitbucketServerDiffSide {

    @JsonProperty("toString")
    private String path;

    public String getPath() {
        return path;
    }
}
