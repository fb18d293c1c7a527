/*
 * Holds the JSON "value" array of a branches response as TfvcBranchRefDto entries returned by
 * getBranches.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TfvcBranchesResponseBody {

    @JsonProperty("value")
    private List<TfvcBranchRefDto> branches;

    public List<TfvcBranchRefDto> getBranches() {
        return branches;
    }
}
