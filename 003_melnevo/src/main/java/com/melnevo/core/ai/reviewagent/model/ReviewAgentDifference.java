package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

/**
 * The difference between two versions of a {@link ReviewAgent}.
 *
 * @param nameDiff                     diff of the agent name.
 * @param mainPromptDiff               diff of the main prompt.
 * @param reviewRulesAdded             review rules added.
 * @param reviewRulesRemoved           review rules removed.
 * @param toolsAdded                   tools added.
 * @param toolsRemoved                 tools removed.
 * @param attachmentsAdded             attachments added.
 * @param attachmentsRemoved           attachments removed.
 * @param attachmentsChanged           attachments whose name or options changed.
 * @param attachmentsReordered         whether the attachment order differs.
 */
public record ReviewAgentDifference(
		@JsonProperty String[] nameDiff,
		@JsonProperty String[] mainPromptDiff,
		@JsonProperty List<String> reviewRulesAdded,
		@JsonProperty List<String> reviewRulesRemoved,
		@JsonProperty Set<EReviewAgentTool> toolsAdded,
		@JsonProperty Set<EReviewAgentTool> toolsRemoved,
		@JsonProperty List<ReviewAgentAttachment> attachmentsAdded,
		@JsonProperty List<ReviewAgentAttachment> attachmentsRemoved,
		@JsonProperty List<ReviewAgentAttachmentChange> attachmentsChanged,
		@JsonProperty boolean attachmentsReordered) {
}
