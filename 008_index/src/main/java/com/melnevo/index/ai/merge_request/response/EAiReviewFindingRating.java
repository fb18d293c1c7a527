/*
 * Three ratings for an AI review finding, from strong positive to negative, kept in backups and
 * exported to TypeScript.
 */
package com.melnevo.index.ai.merge_request.response;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiReviewFindingRating {

	STRONG_POSITIVE,
	POSITIVE,
	NEGATIVE
}
