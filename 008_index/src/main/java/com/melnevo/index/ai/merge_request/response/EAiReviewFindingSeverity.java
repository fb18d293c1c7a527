/*
 * Two severity levels carried by each AI review finding, kept in backups and exported to
 * TypeScript.
 */
package com.melnevo.index.ai.merge_request.response;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public enum EAiReviewFindingSeverity {
	MAJOR, MINOR
}
