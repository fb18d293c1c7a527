package com.melnevo.index.ai.merge_request.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/** The result of one AI merge request review execution. */
@NullMarked
public record AiReviewResponse(@JsonProperty("findings") List<AiReviewFinding> findings,
							   @JsonProperty("generalComment") @Nullable String generalComment) {

}
