/*
 * Lists the portfolio column kinds. Each constant name equals the JSON subtype name of the
 * matching column and cell-value classes.
 */
package com.melnevo.index.portfolio;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

@ExportToTypeScript
@IndexValueClass
public enum EPortfolioColumnType {
	CODE_METRIC,
	PROJECT,
	ENTRY_NAME,
	ANALYSIS_PROFILE,
	THRESHOLD_PROFILE,
	MANUAL_ASSESSMENT,
	QUALITY_GOAL,
	TASK_SUMMARY,
	TEST_GAP
}
