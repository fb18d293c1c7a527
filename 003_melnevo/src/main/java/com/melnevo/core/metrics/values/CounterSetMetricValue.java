/*
 * Metric value that holds a count per string key. It cannot be turned into a single double, and
 * its delta against an older value is computed key by key.
 */
package com.melnevo.core.metrics.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Objects;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/** A metric value backed by a {@link CounterSet}. */
@IndexValueClass(containedInBackup = true)
public class CounterSetMetricValue extends MetricValueBase<CounterSet<String>> {

	private static final long serialVersionUID = 1L;

	/** Creates a new value for the given schema entry and value. */
	@JsonCreator
	public CounterSetMetricValue(@JsonProperty MetricDirectorySchemaEntry schemaEntry,
								 @JsonProperty CounterSet<String> value) {
		super(schemaEntry, value);
	}

	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.COUNTER_SET;
	}

	@Override
	protected double getPresentValueAsDouble(ETrafficLightColor color) {
		// Only reached for a present value, because getValueAsDouble returns empty first when no
		// value is set; so any rating of a set counter set throws.
		throw new UnsupportedOperationException(
				"Counter set metrics cannot be aggregated to a single double value.");
	}

	@Override
	protected @Nullable MetricValueBase<CounterSet<String>> computeDelta(MetricValueBase<CounterSet<String>> baseValue) {
		// Absent values on either side are replaced by the type's default through getOrDefault
		// before both are turned into maps and merged with computeSingleEntryDelta.
		return new CounterSetMetricValue(getSchemaEntry(),
				CounterSet.fromMap(CollectionUtils.merge(getOrDefault().toMap(), baseValue.getOrDefault().toMap(),
						CounterSetMetricValue::computeSingleEntryDelta)));
	}

	private static int computeSingleEntryDelta(@Nullable Integer head, @Nullable Integer base) {
		// A null count counts as 0, so the result can be negative: head 3, base 1 gives 2; head
		// null, base 2 gives -2.
		return Objects.requireNonNullElse(head, 0) - Objects.requireNonNullElse(base, 0);
	}
}
