package com.melnevo.core.metrics.schema;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Enumeration of additional properties of {@link MetricDirectorySchemaEntry}s. */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EMetricProperty {

	/** Metric represents a size. */
	SIZE_METRIC,

	/** Metric is itself a ratio. */
	RATIO_METRIC,

	/** Metric is only relevant for diagnosis, not exposed to (normal) end users. */
	HIDDEN,

	/** Low metric values are bad by definition, e.g., for statement coverage. */
	LOW_IS_BAD,

	/** A metric that is not tied to product quality, e.g., #findings by trivial category. */
	QUALITY_NEUTRAL,

	/** A metric that is relevant to an architecture assessment. */
	ARCHITECTURE_RELEVANT,

	/**
	 * Indicates that when an assessment is empty (i.e., no assessment rules apply) the assessment result is neutral to
	 * overall quality. This is independent from {@link #QUALITY_NEUTRAL}.
	 */
	EMPTY_ASSESSMENT_IS_NEUTRAL
}
