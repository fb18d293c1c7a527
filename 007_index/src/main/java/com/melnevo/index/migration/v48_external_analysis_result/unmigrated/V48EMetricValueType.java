package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

/**
 * Type of the metric value: numeric, timestamps, assessment and counter set are
 * currently supported.
 */
public enum V48EMetricValueType {
    /** Numeric value for a metric. */
    NUMERIC,
    /** Timestamp value for a metric. */
    TIMESTAMP,
    /** Assessment metric. */
    ASSESSMENT,
    /** The value of the metric is a counter set. */
    COUNTER_SET
}
