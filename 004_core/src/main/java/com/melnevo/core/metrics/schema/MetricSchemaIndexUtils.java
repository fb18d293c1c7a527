/*
 * Builds a lookup from metric partition name to schema entry by pairing the stored source list
 * with the full schema by position: source i belongs to schema entry i. Sources that are not
 * IndexMetricSource get no map entry.
 */
package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Utility class for handling a {@link MetricSchemaIndex}. */
public class MetricSchemaIndexUtils {

    /**
     * Reads the schema and builds a mapping from each metric partition name to the corresponding
     * {@link MetricDirectorySchemaEntry}.
     */
    public static Map<String, MetricDirectorySchemaEntry> readSchema(MetricSchemaIndex metricSchemaIndex)
            throws StorageException {
        List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
        // The full schema is read so that entry positions line up with the stored source list.
        MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
        CCSMAssert.isTrue(metricSources.size() == schema.getAllEntries().size(),
                "Expecting sources and schema to be of same size!");
        Map<String, MetricDirectorySchemaEntry> schemaEntryByName = new HashMap<>();
        for (int i = 0; i < metricSources.size(); i++) {
            IMetricSource metricSource = metricSources.get(i);
            if (metricSource instanceof IndexMetricSource) {
                // For example, sources [index "a", division, index "b"] give {a: entry 0, b: entry
                // 2}. If two sources name the same partition, the later one overwrites the
                // earlier.
                schemaEntryByName.put(((IndexMetricSource) metricSource).getMetricPartition(), schema.getEntry(i));
            }
        }

        return schemaEntryByName;
    }
}
