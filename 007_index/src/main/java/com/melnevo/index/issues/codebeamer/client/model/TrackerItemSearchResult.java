/*
 * Holds one page of an item search: the matching items together with page, pageSize and total as
 * the server reports them. Jackson builds it through the annotated compact constructor, and the
 * accessors carry the same JSON names for serialisation.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public record TrackerItemSearchResult(
        @JsonProperty("items") List<TrackerItem> items,
        @JsonProperty("page") int page,
        @JsonProperty("pageSize") int pageSize,
        @JsonProperty("total") int total
) {
    /**
     * Accepts the values unchanged, so items can be null when the JSON omits it.
     */
    @JsonCreator
    public TrackerItemSearchResult {
    }

    @JsonProperty("items")
    public List<TrackerItem> items() {
        return this.items;
    }

    @JsonProperty("page")
    public int page() {
        return this.page;
    }

    @JsonProperty("pageSize")
    public int pageSize() {
        return this.pageSize;
    }

    @JsonProperty("total")
    public int total() {
        return this.total;
    }
}
