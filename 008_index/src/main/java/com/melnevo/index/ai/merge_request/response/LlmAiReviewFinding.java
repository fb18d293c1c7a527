package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/**
 * A single finding in an AI review result for a merge request, as returned by the LLM.
 * <p>
 * The {@code severity} indicates whether the finding is minor or major.
 */
@NullMarked
public record LlmAiReviewFinding(
		@JsonProperty("description") String description,
		@JsonProperty("filePath") String filePath,
		@JsonProperty("startLine") int startLine,
		@JsonProperty("endLine") int endLine,
		@JsonProperty("severity") EAiReviewFindingSeverity severity
) {
}
