package com.melnevo.core.ai.reviewagent.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The kind of technical context a {@link ReviewAgentAttachment} contributes to a review agent's LLM run. A review agent
 * holds at most one attachment of each type, which makes the type itself the attachment's identity.
 */
@ExportToTypeScript
public enum EReviewAgentAttachmentType {

	/** Task/issue information from the ticket system. */
	TICKET_ISSUE_INFO,

	/** Details of the merge request under review. */
	MERGE_REQUEST_INFO,

	/** Agent instruction files (for example {@code AGENTS.md} or {@code CLAUDE.md}) found in the repository. */
	AGENT_INSTRUCTION_FILES
}
