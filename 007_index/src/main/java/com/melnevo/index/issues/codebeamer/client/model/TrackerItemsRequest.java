/*
 * Request body that pairs a list of item references with a type string; the explicit accessors
 * keep the JSON names "items" and "type" for serialisation, and the annotated constructor lets
 * Jackson read it back.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.codebeamer.client.model.references.TrackerItemReference;

import java.util.List;

public record TrackerItemsRequest(@JsonProperty("items") List<TrackerItemReference> items,
                                  @JsonProperty("type") String type) {
    @JsonCreator
    public TrackerItemsRequest {
    }

    @JsonProperty("items")
    public List<TrackerItemReference> items() {
        return this.items;
    }

    @JsonProperty("type")
    public String type() {
        return this.type;
    }
}
