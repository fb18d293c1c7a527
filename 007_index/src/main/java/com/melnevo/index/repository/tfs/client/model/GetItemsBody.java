/*
 * Request body that Jackson writes as an "itemDescriptors" array. Each constructor sets the final
 * list once.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class GetItemsBody {

    @JsonProperty("itemDescriptors")
    private final List<TfvcItemDescriptorDto> itemDescriptors;

    public GetItemsBody(TfvcItemDescriptorDto... itemDescriptors) {
        // List.of gives an immutable copy and throws NullPointerException on a null descriptor.
        this.itemDescriptors = List.of(itemDescriptors);
    }

    /**
     * Keeps the given list as is, without copying it.
     */
    public GetItemsBody(List<TfvcItemDescriptorDto> itemDescriptors) {
        this.itemDescriptors = itemDescriptors;
    }
}
