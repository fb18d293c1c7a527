/*
 * Lists the kinds of metric value. Each kind has the Java class of its values, a default for when
 * a value is absent, and the aggregations it allows. IndexMetricSource.init checks
 * supportsAggregation, and MetricValueBase.getOrDefault falls back to getDefaultValue.
 */
package com.melnevo.core.metrics.values;

import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * The type of a metric value.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EMetricValueType {

	/**
	 * MIN, MAX and SUM match the three cases that aggregateDouble handles.
	 */
	NUMERIC(0.0, Double.class, MetricDirectorySchemaEntry.EAggregation.MIN, MetricDirectorySchemaEntry.EAggregation.MAX,
			MetricDirectorySchemaEntry.EAggregation.SUM),

	TIMESTAMP(0L, Long.class, MetricDirectorySchemaEntry.EAggregation.MIN, MetricDirectorySchemaEntry.EAggregation.MAX),

	/**
	 * These default objects are single instances shared by every absent value of the type, so
	 * whatever gets them from getOrDefault must not modify them in place.
	 */
	ASSESSMENT(new Assessment(), Assessment.class, MetricDirectorySchemaEntry.EAggregation.SUM),

	COUNTER_SET(new CounterSet<>(), CounterSet.class, MetricDirectorySchemaEntry.EAggregation.UNION),

	/**
	 * UNION here means aggregateStrings, which merges comma-separated items into a sorted list
	 * without duplicates.
	 */
	STRING("", String.class, MetricDirectorySchemaEntry.EAggregation.UNION),

	/** A date without time of day, stored as timestamp like {@link #TIMESTAMP}. */
	DATE_ONLY(0L, Long.class, MetricDirectorySchemaEntry.EAggregation.MIN, MetricDirectorySchemaEntry.EAggregation.MAX);

	private final Class<? extends Serializable> valueClass;

	/**
	 * Aggregations that are allowed for this type. In any case the {@link MetricDirectorySchemaEntry.EAggregation#NONE}
	 * is allowed.
	 */
	private final Set<MetricDirectorySchemaEntry.EAggregation> supportedAggregations = EnumSet.noneOf(MetricDirectorySchemaEntry.EAggregation.class);
	/**
	 * Typed as Object because each constant has its own value class; MetricValueBase casts it to
	 * its own type.
	 */
	private final Object defaultValue;

	/** The {@link EMetricValueType} values that can be associated with a color. */
	public static final Set<EMetricValueType> COLOR_METRIC_TYPES = EnumSet.of(EMetricValueType.ASSESSMENT,
			EMetricValueType.NUMERIC, EMetricValueType.TIMESTAMP, EMetricValueType.COUNTER_SET);

	/**
	 * The varargs are copied into this constant's own EnumSet and NONE is always added, so
	 * TIMESTAMP ends up with MIN, MAX and NONE.
	 */
	EMetricValueType(Object defaultValue, Class<? extends Serializable> valueClass, EAggregation... supportedAggregations) {
		this.defaultValue = defaultValue;
		this.valueClass = valueClass;
		this.supportedAggregations.addAll(Arrays.asList(supportedAggregations));
		this.supportedAggregations.add(EAggregation.NONE);
	}

	public Class<? extends Serializable> getValueClass() {
		return valueClass;
	}

	/**
	 * Returns true for NONE with every type, because the constructor always adds it.
	 */
	public boolean supportsAggregation(EAggregation aggregation) {
		return supportedAggregations.contains(aggregation);
	}

	public Object getDefaultValue() {
		return defaultValue;
	}
}
