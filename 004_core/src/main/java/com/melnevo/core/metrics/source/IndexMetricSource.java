/*
 * Treats a metric as stored rather than derived. Per-element generation does nothing. init uses
 * the schema entry at the given offset to check that its value type supports the configured
 * aggregation. aggregate combines child values into one parent value by choosing a
 * MetricAggregationUtils helper from the value type.
 */
package com.melnevo.core.metrics.source;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;

import java.util.List;

import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Represents a metric that is backed by an actual {@link MetricValueBase} from
 * the index.
 */
@IndexValueClass
public class IndexMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/**
	 * Only stored and returned by the getter; init and aggregate do not read it.
	 */
	private final String metricPartition;

	/**
	 * Backs the required metric with the values stored in the given metric
	 * partition.
	 */
	public IndexMetricSource(String metricPartition) {
		this.metricPartition = metricPartition;
	}

	/** Returns the metricPartition */
	public String getMetricPartition() {
		return metricPartition;
	}

	@Override
	public void init(int metricOffset, MetricDirectorySchema schema) {
		MetricDirectorySchemaEntry entry = schema.getEntry(metricOffset);
		// This rejects a bad setup at init, e.g. a TIMESTAMP metric set to SUM, instead of later
		// hitting the AssertionError that aggregateTimestamp throws for anything but MIN or MAX.
		CCSMAssert.isTrue(entry.getValueType().supportsAggregation(entry.getAggregation()),
				"Unsupported combination of aggregation and type for metric " + entry.getName());
	}

	@Override
	public boolean isDerived() {
		return false;
	}

	@Override
	public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
			CounterSet<String> codeScopeNames) {
		// nothing to do
	}    

	@Override
	public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
		EAggregation aggregation = schemaEntry.getAggregation();
		// NONE is accepted for every value type, so such metrics yield null instead of a combined
		// parent value.
		if (aggregation == EAggregation.NONE) {
			return null;
		}
		// The list casts are unchecked, so the elements must already have the class of the entry's
		// value type, e.g. Double for NUMERIC; a mismatch shows up as ClassCastException inside
		// the helper.
		return switch (schemaEntry.getValueType()) {
			case NUMERIC -> MetricAggregationUtils.aggregateDouble((List<Double>) (List) values, aggregation);
			case ASSESSMENT -> MetricAggregationUtils.aggregateAssessment((List<Assessment>) (List) values);
			case COUNTER_SET -> MetricAggregationUtils.aggregateCounterSet((List<CounterSet>) (List) values);
			// DATE_ONLY is stored as a Long like TIMESTAMP, so it uses the same MIN/MAX handling.
			case TIMESTAMP, DATE_ONLY -> MetricAggregationUtils.aggregateTimestamp((List<Long>) (List) values, aggregation);
			case STRING -> MetricAggregationUtils.aggregateStrings((List<String>) (List) values);
		};
	}

}
