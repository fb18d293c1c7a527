package com.melnevo.core.analysis.configuration.index.model;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The options that influence how to evaluate thresholds.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EThresholdEvaluationOption {
	/**
	 * If any threshold is violated for the assessment metric of a metric set, the metric set shall be treated as having
	 * assessment metric state RED. This is relevant for deciding which metric set is worse in quality when aggregating
	 * assessment metrics.
	 */
	ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED,
}
