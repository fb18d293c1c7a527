package com.melnevo.core.ai.reviewagent.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A tool a review agent can optionally equip its LLM run with.
 */
@ExportToTypeScript
public enum EReviewAgentTool {

	/** Searches files. */
	FILE_SEARCH,

	/** Looks up dependencies of code entities. */
	DEPENDENCY_LOOKUP,

	/** Looks up commit history. */
	COMMIT_HISTORY,

	/** Looks up the description of findings. */
	FINDING_DESCRIPTION,

	/** Looks up findings. */
	FINDINGS,

	/** Looks up the findings added by the merge request. */
	MERGE_REQUEST_ADDED_FINDINGS,

	/** Looks up information of tickets/issues. */
	WORK_ITEM
}
