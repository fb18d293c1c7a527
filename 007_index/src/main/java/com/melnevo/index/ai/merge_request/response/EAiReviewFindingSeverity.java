package com.melnevo.index.ai.merge_request.response;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Severities for AI review findings.
 */
@ExportToTypeScript
public enum EAiReviewFindingSeverity {
	/**
	 * Order matters to any code comparing by ordinal.
	 */
	MAJOR, MINOR
}
