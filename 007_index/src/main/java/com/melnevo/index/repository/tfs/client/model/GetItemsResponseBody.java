/*
 * The response "value" is an array of item arrays, kept as nested lists and returned unchanged by
 * getItemSets.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetItemsResponseBody {

    @JsonProperty("value")
    private List<List<TfvcItemDto>> itemSets;

    public List<List<TfvcItemDto>> getItemSets() {
        return itemSets;
    }
}
