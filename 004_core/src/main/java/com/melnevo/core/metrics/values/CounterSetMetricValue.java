/*
 * Wraps a string CounterSet as a metric value. It has no single double form, so asking for a
 * double of a present value throws. Its delta merges the two counter maps key by key and subtracts
 * the base counts from the current ones.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Value of a metric with {@link EMetricValueType#COUNTER_SET}.
 */
@IndexValueClass(containedInBackup = true)
public class CounterSetMetricValue extends MetricValueBase<CounterSet<String>> {

	private static final long serialVersionUID = 1L;

	@JsonCreator
	public CounterSetMetricValue(@JsonProperty(SCHEMA_ENTRY_PROPERTY) MetricDirectorySchemaEntry schemaEntry,
			@JsonProperty(VALUE_PROPERTY) CounterSet<String> value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		throw new UnsupportedOperationException("Counter set metrics cannot be aggregated to a single double value.");
	}

	@Override
	protected @Nullable MetricValueBase<CounterSet<String>> computeDelta(MetricValueBase<CounterSet<String>> baseValue) {
		// An absent side falls back to the empty default CounterSet, so a delta against a missing
		// base returns the current counts unchanged.
		return new CounterSetMetricValue(getSchemaEntry(),
				CounterSet.<String>fromMap(CollectionUtils.merge(getOrDefault().toMap(), baseValue.getOrDefault().toMap(),
						CounterSetMetricValue::computeSingleEntryDelta)));
	}

	private static int computeSingleEntryDelta(@Nullable Integer head, @Nullable Integer base) {
		// A key missing on one side arrives as null and counts as 0: head {a=5} against base {a=2,
		// b=3} gives a=3, b=-3.
		return Objects.requireNonNullElse(head, 0) - Objects.requireNonNullElse(base, 0);
	}
}
