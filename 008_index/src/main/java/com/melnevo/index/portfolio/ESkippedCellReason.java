/*
 * Reasons stored in a SkippedCell to say why the cell was not computed.
 */
package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public enum ESkippedCellReason {
	BEYOND_PREVIEW_LIMIT,
	NOT_IN_LAST_PRECOMPUTATION
}
