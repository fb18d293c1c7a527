package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Properties that may be set on metrics
 */
public enum V48EMetricProperty {
	/** Marks a size or count metric */
	SIZE_METRIC,
	/** Marks a ratio or percentage metric */
	RATIO_METRIC,
	/** Marks a hidden metric */
	HIDDEN,
	/** Indicates that a low value indicates bad code quality */
	LOW_IS_BAD,
	/** Marks a metric which has no influence on the code quality */
	QUALITY_NEUTRAL
}
