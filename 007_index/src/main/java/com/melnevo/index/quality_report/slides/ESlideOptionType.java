/*
 * Names the input kinds the frontend can offer for a slide parameter; each @SlideParameter picks
 * one, which EReportSlide copies into the descriptor's type, and the enum is exported to
 * TypeScript.
 */
package com.melnevo.index.quality_report.slides;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Types of options for the frontend. */
@ExportToTypeScript
public enum ESlideOptionType {

	STRING, MULTILINE_STRING, NUMERIC_OR_ASSESSMENT_METRIC, TREND_CHART_METRIC, THRESHOLD_PROFILE_METRIC,
	METRIC_OVERRIDE, PROJECT_BRANCH_PATH, TASK_STATUSES, COMMENTS, PROJECT, IMAGE_UPLOAD,
	SINGLE_FINDING, MULTISELECT, MULTISELECT_SYSTEM_QUALITY_OVERVIEW,
	MULTISELECT_TASKS, BOOLEAN, ASSESSMENT_METRIC, ONE_OF_ENUM_SELECTION, TASK_TAGS, CODE_RANGE, COLOR,
	SIZE, PARTITION_SELECTOR, CLONE_SIBLING, TREEMAP_OUTLINE_OPTIONS, COLOR_METRIC, AREA_METRIC
}
