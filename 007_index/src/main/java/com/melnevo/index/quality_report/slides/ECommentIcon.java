/*
 * Lists the icons a quality report slide comment can show, with NONE for no icon; exported to
 * TypeScript for the frontend.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Comment icons in quality report slides. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum ECommentIcon {
	GREEN_CHECK, YELLOW_BAR, RED_X, GREEN_ARROW, GREY_ARROW, RED_ARROW, THUMB_UP, THUMB_SIDE, THUMB_DOWN, QUESTION,
	INFO, NONE
}
