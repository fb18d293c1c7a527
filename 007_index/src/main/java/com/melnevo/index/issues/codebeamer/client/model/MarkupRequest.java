/*
 * Immutable request body for the wiki2html call. It serializes the markup, a context id, and a
 * renderingContextType that is fixed to TRACKER_ITEM for every instance.
 */
package com.melnevo.index.issues.codebeamer.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MarkupRequest {
    @JsonProperty("renderingContextType")
    private final String renderingContextType = "TRACKER_ITEM";
    @JsonProperty("markup")
    private final String markup;
    @JsonProperty("contextId")
    private final int contextId;

    public MarkupRequest(String markup, int contextId) {
        this.markup = markup;
        this.contextId = contextId;
    }
}
