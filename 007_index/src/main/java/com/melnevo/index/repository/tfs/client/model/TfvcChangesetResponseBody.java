/*
 * Holds the JSON "value" array of changesets. Tests can use setChangesets to build a response
 * without deserializing one.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;

public class TfvcChangesetResponseBody {

    @JsonProperty("value")
    private List<TfvcChangesetDto> changesets;

    public List<TfvcChangesetDto> getChangesets() {
        return changesets;
    }

    @VisibleForTesting
    public void setChangesets(List<TfvcChangesetDto> changesets) {
        this.changesets = changesets;
    }
}
