package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The AI review result for a whole merge request, as returned by the LLM: a list of findings and an optional
 * {@code generalComment}.
 */
@NullMarked
public record LlmAiReviewResponse(
		@JsonProperty("findings") List<LlmAiReviewFinding> findings,
		@JsonProperty("generalComment") @Nullable String generalComment
) {
}
