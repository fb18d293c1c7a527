/*
 * Removes stored values of globally available external metrics for deleted files and fills in
 * schema default values where added or changed files have none. execute selects the index metric
 * sources whose partition is a known external metric id and maps each partition to the default
 * value of its schema entry. It removes the values of deleted keys in those partitions, then pairs
 * the partitions with the changed paths. updateMetrics reads all of those values in one call and
 * writes defaults only where the value is null. The changed and deleted keys come from
 * contentDelta, which is not declared in this class.
 */
package com.melnevo.index.external.metrics;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;
import com.melnevo.index.project.ExternalCodeMetricsDescriptionIndex;
import com.melnevo.index.project.MetricSchemaChangeEntry;
import com.melnevo.index.resource.ContentIndexInputAnalysisStepBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Keeps the values of globally available external metrics in sync for deleted and changed files, filling in default
 * values where no value is stored.
 */
public class ExternalMetricsSynchronizer extends ContentIndexInputAnalysisStepBase {

	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	@IndexAccess(indexName = "metric-schema", value = EIndexAccessMode.READ_ONLY)
	private MetricSchemaIndex metricSchemaIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalCodeMetricsDescriptionIndex externalMetricsIndex;

	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws StorageException {
		// Only metrics listed by the external metrics description index count as external; any
		// other metric is never removed or defaulted by this step.
		Set<String> globallyAvailableExternalMetricIds = new HashSet<>(
				CollectionUtils.map(externalMetricsIndex.getAllMetrics(), MetricSchemaChangeEntry::getMetricId));
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);
		UnmodifiableList<MetricDirectorySchemaEntry> entries = schema.getAllEntries();
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();

		List<IndexMetricSource> indexMetricSources = CollectionUtils.filterAndMap(sources,
				source -> source instanceof IndexMetricSource, source -> (IndexMetricSource) source);
		// The default comes from entries.get(sources.indexOf(source)), so this relies on the
		// schema entries and the metric sources being parallel lists in the same order. For
		// example, if source 2 is an IndexMetricSource with partition "loc", the default of entry
		// 2 is used. If two sources share a partition, Collectors.toMap throws
		// IllegalStateException, and a null default makes it throw NullPointerException.
		Map<String, Serializable> partitionToDefaultMapping = indexMetricSources.stream()
				.filter(source -> globallyAvailableExternalMetricIds.contains(source.getMetricPartition()))
				.collect(Collectors.toMap(source -> source.getMetricPartition(),
						source -> (Serializable) entries.get(sources.indexOf(source)).getValueType().getDefaultValue()));

		// Deleted files lose their values only in the external partitions; other partitions are
		// not passed to removeEntries.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), partitionToDefaultMapping.keySet());

		List<String> changedFiles = contentDelta.getAddedOrChangedKeysAsStrings();

		// Each pair holds a partition as its first element and a path as its second; updateMetrics
		// reads them in that order.
		PairList<String, String> partitionAndPaths = MetricsIndex
				.buildPartitionAndPathList(new ArrayList<>(partitionToDefaultMapping.keySet()), changedFiles);
		updateMetrics(partitionToDefaultMapping, partitionAndPaths);
	}

	private void updateMetrics(Map<String, Serializable> partitionToDefaultMapping,
			PairList<String, String> partitionAndPaths) throws StorageException {
		// The returned values line up by index with partitionAndPaths, so index i of both refers
		// to the same partition and path.
		List<Object> values = metricsIndex.getMetricValues(partitionAndPaths);
		Map<String, PairList<String, Serializable>> correctedValues = new HashMap<>();
		for (int i = 0; i < values.size(); i++) {
			Object value = values.get(i);
			// Only missing values are replaced; a stored value, even a zero, is kept. For example,
			// pairs (loc,a) and (loc,b) with values [5, null] give corrections {loc: [(b,
			// default)]}.
			if (value == null) {
				String partitionName = partitionAndPaths.getFirst(i);
				// Corrections are grouped by partition so that each partition is written with a
				// single setMetricValues call.
				PairList<String, Serializable> newValues = correctedValues.computeIfAbsent(partitionName, x -> new PairList<>());
				newValues.add(partitionAndPaths.getSecond(i), partitionToDefaultMapping.get(partitionName));
			}
		}
		for (String partition : correctedValues.keySet()) {
			metricsIndex.setMetricValues(correctedValues.get(partition), partition);
		}
	}

}
