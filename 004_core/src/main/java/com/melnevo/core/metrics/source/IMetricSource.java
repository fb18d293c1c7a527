package com.melnevo.core.metrics.source;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/** 
 * Interface for objects that can generate metric values. This is the counterpart to the 
 * {@link MetricDirectorySchema}.
 */
@IndexValueClass(containedInBackup = true)
public interface IMetricSource extends Serializable {

    /** Callback for checking that all needed metrics (and other information) are available. */
    void init(int metricOffset, MetricDirectorySchema schema) throws SolmeRioException;

    /** Aggregate some values into a single result. */
    Object aggregate(List<Object> values, MetricDirectorySchemaEntry schemaEntry);

    /** Returns whether the values of this source are derived from other metrics. */
    boolean isDerived();

    /** Actually generates the value. All metrics < offset are generated. */
    void generateValue(Object[] values, boolean hasChildren, MetricDirectorySchemaEntry schemaEntry,
                       CounterSet<String> codeScopeNames);

}
