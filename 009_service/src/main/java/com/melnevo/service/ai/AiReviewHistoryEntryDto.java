/*
 * Short history row for one AI review: when it ran, which engine ran it and how many findings it
 * produced.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;

import org.jspecify.annotations.NullMarked;

/**
 * Summary entry for AI merge request review history.
 */
@NullMarked
public record AiReviewHistoryEntryDto(
    @JsonProperty("timestamp") long timestamp,
    @JsonProperty("engineName") String engineName,
    @JsonProperty("findingCount") int findingCount)
{
    public static AiReviewHistoryEntryDto fromEntry(AiMergeRequestReviewEntry entry) {
        // The count is the size of the response's findings list, so a review with an empty list
        // yields zero.
        return new AiReviewHistoryEntryDto(
            entry.timestamp(),
            entry.engineName(),
            entry.response().findings().size());
    }
}
