/*
 * Builds a map from metric partition name to schema entry for one timestamped metric schema index.
 * It pairs the stored metric source list with the full schema's entries by position, and does both
 * reads inside the index's computeLocked callback.
 */
package com.melnevo.core.metrics.schema;

import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Holds utilities for reading from the {@link MetricSchemaIndex}
 */
public final class MetricSchemaIndexUtils {

	/** Private constructor to prohibit instantiation */
	private MetricSchemaIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Reads the mapping from metric partition to {@link MetricDirectorySchemaEntry} from the given metric schema
	 * index.
	 */
	public static Map<String, MetricDirectorySchemaEntry> readSchema(ITimestampedMetricSchemaIndex metricSchemaIndex)
			throws StorageException {
		return metricSchemaIndex.computeLocked(() -> {
			List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
			// The full schema is read, not the public one, so entry positions line up with the
			// source list; getSchema asserts that a schema exists.
			MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
			// Pairing is by list position i, so both lists must have the same length.
			CCSMAssert.isTrue(metricSources.size() == schema.getAllEntries().size(),
					"Expecting sources and schema to be of same size!");

			Map<String, MetricDirectorySchemaEntry> schemaEntryByName = new HashMap<>();
			for (int i = 0; i < metricSources.size(); i++) {
				IMetricSource metricSource = metricSources.get(i);
				// Sources of any other kind are skipped, so their schema entries are left out of
				// the map.
				if (metricSource instanceof IndexMetricSource) {
					// A repeated partition name overwrites the earlier entry; e.g. sources [index
					// "a", other, index "b"] give {a: entry 0, b: entry 2}.
					schemaEntryByName.put(((IndexMetricSource) metricSource).getMetricPartition(), schema.getEntry(i));
				}
			}
			return schemaEntryByName;
		});
	}
}
