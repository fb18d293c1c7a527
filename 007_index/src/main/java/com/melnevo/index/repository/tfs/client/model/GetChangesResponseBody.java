/*
 * Holds the JSON "value" array of a changes response as a list of TfvcChangeDto, returned by
 * getChanges.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetChangesResponseBody {

    @JsonProperty("value")
    private List<TfvcChangeDto> changes;

    public List<TfvcChangeDto> getChanges() {
        return changes;
    }
}
