package com.melnevo.index.migration.v123_compile_commands;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * Stored form of a metric schema entry at storage version 123: a metric with an ID, a description and how to
 * aggregate its values.
 */
public class V123MetricDirectorySchemaEntry implements Serializable {

	/** Aggregations used for combining several values of the same metric. */
	public enum V123EAggregation {

		/** Sum of the values. */
		SUM,

		/** Minimum of the values. */
		MIN,

		/** Maximum of the values. */
		MAX,

		/** Union of the values (with summed counts). */
		UNION,

		/** No aggregated value. */
		NONE
	}

	private static final long serialVersionUID = 1L;

	/** The unique metric ID. */
	private String name;

	/** The description of the metric. */
	private String description;

	/** The aggregation used if the metric value is found several times. */
	private V123EAggregation aggregation;

	/** The properties of the metric, e.g. whether it is a size metric. */
	private EnumSet<V123EMetricProperty> properties;

	/** The type of the metric value. */
	private V123EMetricValueType valueType;

	@Override
	public String toString() {
		return name + ":" + valueType;
	}
}
