package com.melnevo.core.metrics.source;

import com.melnevo.core.analysis.configuration.IDynamicMetricComputation;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Metric source that delegates the value generation to an {@link IDynamicMetricComputation}.
 */
@IndexValueClass(containedInBackup = true)
public class DynamicMetricSource implements IMetricSource, IDynamicMetricComputation {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    /**
     * The actual computation. It works on the whole metrics array with the schema instead of a
     * single offset.
     */
    private final IDynamicMetricComputation delegate;

    /**
     * Constructor
     */
    public DynamicMetricSource(IDynamicMetricComputation delegate) {
        this.delegate = delegate;
    }

    /**
     * No offset is stored because the delegate computes from the full schema.
     */
    @Override
    public void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException {
        // The delegate is not a normal IMetricSource. Therefore, this method remains empty.
    }

    /**
     * Always null, so parents never get a value from this source through aggregation.
     */
    @Override
    public Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry) {
        // The delegate is not a normal IMetricSource. Therefore, it cannot be aggregated.
        return null;
    }

    /**
     * Reported as not derived even though the delegate computes from other metrics.
     */
    @Override
    public boolean isDerived() {
        return false;
    }

    /**
     * The per-entry callback of IMetricSource does nothing. Values come only from the schema-wide
     * overload below.
     */
    @Override
    public void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
                              CounterSet<String> codeScopeNames) {
        // The delegate is not a normal IMetricSource. Therefore, this method remains empty.
    }

    @Override
    public void generateValue(Object[] metrics, MetricDirectorySchema schema) {
        // This forwards unchanged to the delegate. Any checks on the metrics array are the
        // delegate's responsibility.
        delegate.generateValue(metrics, schema);
    }
}
