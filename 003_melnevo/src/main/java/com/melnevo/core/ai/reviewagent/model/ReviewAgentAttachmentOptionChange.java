package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.NullMarked;

/**
 * A change of a single option of an attachment.
 */
@NullMarked
public record ReviewAgentAttachmentOptionChange(
		@JsonProperty EReviewAgentAttachmentOption option,
		@JsonProperty String oldValue,
		@JsonProperty String newValue) {
}
