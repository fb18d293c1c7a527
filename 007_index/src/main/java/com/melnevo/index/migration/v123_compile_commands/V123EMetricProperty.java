package com.melnevo.index.migration.v123_compile_commands;

/**
 * Metric properties (flags) that are maintained in the {@link V123MetricDirectorySchemaEntry} class.
 *
 * @category entity
 */
public enum V123EMetricProperty {

	/** Marks a metric as a size measure. */
	SIZE_METRIC,

	/** Marks a metric as a comparable ratio metric. */
	RATIO_METRIC,

	/** Whether a metric should be hidden when displaying it to the user. */
	HIDDEN,

	/** Whether a metric has low values when its quality is bad. */
	LOW_IS_BAD,

	/** Whether a metric is neutral */
    QUALITY_NEUTRAL,

    /** Whether a metric is architecturally relevant */
    ARCHITECTURE_RELEVANT,

    /**
     * Constants are serialized by name, so renaming one breaks stored metric properties.
     */
    EMPTY_ASSESSMENT_IS_NEUTRAL;

}
