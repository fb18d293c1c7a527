/*
 * Holds the JSON "value" array of a work item response as a list of id references, returned
 * unchanged by getAssociatedWorkItems.
 */
package com.melnevo.index.repository.tfs.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class AssociatedWorkItemsResponseBody {

    @JsonProperty("value")
    private List<AssociatedWorkItemDto> value;

    public List<AssociatedWorkItemDto> getAssociatedWorkItems() {
        return value;
    }
}
