/*
 * JSON view of one stored AI merge request review, copying each field of the stored entry one to
 * one.
 */
package com.melnevo.service.ai;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewEntry;
import com.melnevo.index.ai.merge_request.response.AiReviewResponse;

import org.jspecify.annotations.NullMarked;

@NullMarked
public record AiMergeRequestReviewDto(
    @JsonProperty("aiResponse") AiReviewResponse aiResponse,
    @JsonProperty("promptTemplate") String promptTemplate,
    @JsonProperty("expandedPrompt") String expandedPrompt,
    @JsonProperty("sourceHead") String sourceHead,
    @JsonProperty("engineName") String engineName,
    @JsonProperty("timestamp") long timestamp) {
  /**
   * The AI response object passes through unchanged, so its JSON form is whatever AiReviewResponse
   * itself serializes to.
   */
  public static AiMergeRequestReviewDto fromEntry(AiMergeRequestReviewEntry entry) {
    return new AiMergeRequestReviewDto(
        entry.response(),
        entry.promptTemplate(),
        entry.expandedPrompt(),
        entry.sourceHead(),
        entry.engineName(),
        entry.timestamp());
  }
}
