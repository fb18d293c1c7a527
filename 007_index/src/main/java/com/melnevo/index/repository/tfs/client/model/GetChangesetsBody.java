/*
 * Request body naming the changesets to fetch. Jackson writes the ids with commentLength 0 and
 * includeLinks false, and nothing here changes those two values.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetChangesetsBody {

    @JsonProperty("changesetIds")
    private List<Integer> changesetIds;

    @JsonProperty("commentLength")
    private int commentLength = 0;

    @JsonProperty("includeLinks")
    private boolean includeLinks = false;

    /**
     * Keeps the caller's list itself without copying it.
     */
    public GetChangesetsBody(List<Integer> changesetIds) {
        this.changesetIds = changesetIds;
    }
}
