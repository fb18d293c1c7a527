package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * A change of a single attachment between two versions of a review agent, keyed by the {@code type} both attachments
 * share.
 *
 * @param oldName the attachment name before the change.
 * @param newName the attachment name after the change.
 */
@NullMarked
public record ReviewAgentAttachmentChange(
		@JsonProperty EReviewAgentAttachmentType type,
		@JsonProperty String oldName,
		@JsonProperty String newName,
		@JsonProperty List<ReviewAgentAttachmentOptionChange> optionChanges) {

	/**
	 * Whether this attachment actually changed, i.e. either its name or at least one of its options differed.
	 */
	public boolean hasChanges() {
		// The type is the key and is the same on both sides, so only the name and the options can
		// differ.
		return !oldName.equals(newName) || !optionChanges.isEmpty();
	}
}
