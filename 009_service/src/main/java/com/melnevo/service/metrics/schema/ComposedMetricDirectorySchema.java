package com.melnevo.service.metrics.schema;

import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.LinkedHashMap;
import java.util.Map;

/** Merges multiple {@link MetricDirectorySchema} by unique metric names. */
public class ComposedMetricDirectorySchema {

	/**
	 * Insertion order is kept so the merged schema lists metrics in the order they were first seen
	 * across the added schemas.
	 */
	private final Map<String, MetricDirectorySchemaEntry> entriesByName = new LinkedHashMap<>();

	/** Adds a new metric directory schema to the merged result */
	public void add(MetricDirectorySchema metricDirectorySchema) {
		mergeWith(metricDirectorySchema);
	}

	/**
	 * Synchronized so schemas can be added from several threads while the map stays consistent.
	 */
	private synchronized void mergeWith(MetricDirectorySchema metricDirectorySchema) {
		for (MetricDirectorySchemaEntry metricDirectorySchemaEntry : metricDirectorySchema.getAllEntries()) {
			// For a name already present the first entry wins; later schemas cannot replace its
			// definition.
			entriesByName.putIfAbsent(metricDirectorySchemaEntry.getName(), metricDirectorySchemaEntry);
		}
	}

	/** Returns a {@link MetricDirectorySchema} containing all merged entries. */
	public synchronized MetricDirectorySchema getMergedResult() {
		return new MetricDirectorySchema(entriesByName.values());
	}
}
