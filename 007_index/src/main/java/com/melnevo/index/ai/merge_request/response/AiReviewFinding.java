package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/** A single finding returned by the AI reviewer. */
@NullMarked
public record AiReviewFinding(@JsonProperty("description") String description,
							  @JsonProperty("filePath") String filePath,
							  @JsonProperty("startLine") int startLine,
							  @JsonProperty("endLine") int endLine,
							  @JsonProperty("severity") EAiReviewFindingSeverity severity) {

}
