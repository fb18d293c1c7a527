/*
 * Keeps the catalogue of metric descriptions for externally uploaded non-code data and seeds it
 * with three built-in metrics. The constructor splits the given store into two partitions:
 * "values", handed to the base class, and "metadata", which holds only a marker key. The
 * predefined entries are written through the inherited putMetrics only while that marker is
 * absent, and the marker is written afterwards, so reopening an existing store does not write them
 * again.
 */
package com.melnevo.index.project;

import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Storage for the list of available non code metrics for external upload. Each index value is a
 * {@link MetricSchemaChangeEntry} with id, group name and metric definition. The predefined metrics are stored once,
 * when the index is first opened.
 */
@Index(name = ExternalNonCodeMetricsDescriptionIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BACKUP
}, valueClasses = {
		MetricSchemaChangeEntry.class
})
public class ExternalNonCodeMetricsDescriptionIndex extends ExternalMetricsDescriptionIndexBase {

	/**
	 * Returns the externally provided, predefined metrics.
	 */
	@VisibleForTesting
	public static List<MetricSchemaChangeEntry> getPredefinedMetrics() {
		// All three built-ins share the group "Custom Artifacts Metrics" and SUM aggregation.
		// Count and time are numeric size metrics, while assessment uses the assessment value type
		// with an empty property set.
		MetricSchemaChangeEntry predefinedCountMetric = new MetricSchemaChangeEntry(
				"count",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Count",
						"Counts the number of process steps.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)
				)
		);

		MetricSchemaChangeEntry predefinedAssessmentMetric = new MetricSchemaChangeEntry(
				"assessment",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Assessment",
						"An assessment of the success of the process step.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.ASSESSMENT,
						EnumSet.noneOf(EMetricProperty.class)
				)
		);

		MetricSchemaChangeEntry predefinedExecutionTimeMetric = new MetricSchemaChangeEntry(
				"time",
				"Custom Artifacts Metrics",
				new MetricDirectorySchemaEntry(
						"Execution Time",
						"The execution time of the process step.",
						MetricDirectorySchemaEntry.EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(EMetricProperty.SIZE_METRIC)
				)
		);
		// List.of returns an unmodifiable list, and each call builds fresh entry objects.
		return List.of(predefinedCountMetric, predefinedAssessmentMetric, predefinedExecutionTimeMetric);
	}

	public static final String INDEX_NAME = "external-non-code-metrics";

	// Key of the marker in the metadata partition; only its presence matters, and its value is an
	// empty array.
	private static final byte[] INITIALIZED_PREDEFINED_METRICS = StringUtils.stringToBytes("initialized_predefined_metrics");

	@SuppressWarnings("deprecation")
	public ExternalNonCodeMetricsDescriptionIndex(IStore store) throws StorageException {
		super(new DelegatingPartitionStore(store, "values"));
		IStore metadataStore = new DelegatingPartitionStore(store, "metadata");
		// A null result means the marker was never written, so this is the first open of this
		// store.
		if (metadataStore.get(INITIALIZED_PREDEFINED_METRICS) == null) {
			List<MetricSchemaChangeEntry> predefinedMetrics = getPredefinedMetrics();
			putMetrics(predefinedMetrics);
			// Written only after putMetrics returns; if putMetrics throws, the marker stays absent
			// and the next construction tries the seeding again.
			metadataStore.put(INITIALIZED_PREDEFINED_METRICS, new byte[0]);
		}
	}

}
