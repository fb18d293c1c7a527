package com.melnevo.core.metrics.source;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Derives a numeric metric from a {@link EMetricValueType#COUNTER_SET} metric by assigning a numeric value to the
 * overall {@link CounterSet}. This is implemented by overriding {@link #calculateNumericValue(CounterSet)}.
 */
@IndexValueClass
public abstract class CounterSetToNumberMetricSourceBase extends DerivedMetricSourceBase {

    /** Serial version uid. */
    private static final long serialVersionUID = 1;

    /** The metric from which the derived metric will be calculated. */
    private final int metricOffset;

    /** Constructor with source metric. */
    protected CounterSetToNumberMetricSourceBase(int metricOffset) {
        // Offset of the COUNTER_SET source metric within the values array. It is checked against
        // the schema in init, not here.
        this.metricOffset = metricOffset;
    }

    /** {@inheritDoc} */
    @Override
    public void init(int ownOffset, MetricDirectorySchema schema) throws SolmeRioException {
        super.init(ownOffset, schema);
        // Both type checks run after super.init has set offset. A wrong type throws, so
        // generateValue can cast without further checks.
        expectMetricType(ownOffset, schema, EMetricValueType.NUMERIC);
        expectMetricType(metricOffset, schema, EMetricValueType.COUNTER_SET);
    }

    /** {@inheritDoc} */
    @Override
    public final void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
                                    CounterSet<String> codeScopeNames) {
        // The generation order must have already filled the source slot; IMetricSource promises
        // that all metrics below the own offset are generated.
        Object value = values[metricOffset];
        if (value == null) {
            // A missing counter set propagates as a missing number instead of being treated as
            // zero.
            values[offset] = null;
        } else {
            // The cast is unchecked. It relies on init having verified the COUNTER_SET type at
            // metricOffset.
            values[offset] = calculateNumericValue((CounterSet<String>) value);
        }
    }

    /** Converts a {@link CounterSet} to a number. */
    protected abstract double calculateNumericValue(CounterSet<String> value);

}
