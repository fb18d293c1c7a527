/*
 * Describes one change read from JSON: the affected item, its merge sources, and its change kinds,
 * which TfvcChangeTypeDto parses from a comma-separated string.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TfvcChangeDto {

    @JsonProperty("item")
    private TfvcItemDto item;

    @JsonProperty("mergeSources")
    private List<TfvcMergeSourceDto> mergeSources;

    @JsonProperty("changeType")
    private TfvcChangeTypeDto changeType;

    /**
     * Filled from the JSON key "sourceServerItem", not "serverItem".
     */
    @JsonProperty("sourceServerItem")
    private String serverItem;

    public TfvcItemDto getItem() {
        return item;
    }

    public List<TfvcMergeSourceDto> getMergeSources() {
        return mergeSources;
    }

    public TfvcChangeTypeDto getChangeType() {
        return changeType;
    }

    public String getServerItem() {
        return serverItem;
    }

}
