package com.melnevo.index.migration.v48_external_analysis_result.unmigrated;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * A metric with an ID, a short description and information on how to aggregate the metric if it is
 * found multiple times in a file, e.g. from different projects.
 */
public class V48MetricDirectorySchemaEntry implements Serializable {

	/** Aggregations used for combining the metrics when multiple occurrences of same metric value are present. */
	public enum V48EAggregation {
		/** Sum of all metric values of same type. */
		SUM,
		/** Minimum of all metric values of same type. */
		MIN,
		/** Maximum of all metric values of same type. */
		MAX,
		/** Union of all metric values of same type. */
		UNION
	}

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The unique metric ID of the metric. */
	private String name;

	/** A description of the metric. */
	private String description;

	/** The aggregation required if the metric value is found multiple times. */
	private V48EAggregation aggregation;

	/**
	 * Properties of this metric, e.g. set if this is a size metric or should
	 * be used as quality indicator.
	 */
	private EnumSet<V48EMetricProperty> properties;

	/**
	 * The type of the metric value: numeric, timestamps, assessment and
	 * counter set are currently supported.
	 */
	private V48EMetricValueType valueType;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Gives, for example, "LOC:NUMERIC".
		return name + ":" + valueType;
	}

}
