package com.melnevo.index.resource.metrics.architecture;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.metrics.source.IndexMetricSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Synchronizes the architecture metrics index
 * based on deltas of the {@link MetricsIndex} itself and the
 * {@link MetricsToArchitectureMetricsMappingIndex}.
 */
@AnalysisStep(hints = {EAnalysisStepParameter.MERGE_INPUT_DELTAS})
public class ArchitectureMetricsIndexSynchronizer extends ChangeProcessorAnalysisStep {
	/** Number of entries that will be collected in the map to write at once */
	private static final int METRICS_COPY_BATCH_SIZE = 1000;

	// Holds only partitions of index-backed metric sources; its positions are the partition
	// indexes used throughout updateEntries.
	private final List<String> metricPartitionNames = new ArrayList<>();
	/**
	 * All default values indexed in the same order as
	 * {@link #metricPartitionNames}
	 */
	private final List<byte[]> metricPartitionDefaultValues = new ArrayList<>();

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metrics")
	private MetricsIndex metricsIndex; // uniformPath -> (metricsKey -> value)

	@DeltaSource(value = MetricsIndex.class, indexName = "metrics")
	private KeyDelta metricsDelta;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "metric-schema")
	private MetricSchemaIndex metricSchemaIndex;

	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = ArchitectureMetricDirectoryIndexSynchronizer.ARCHITECTURE_METRICS_INDEX_NAME)
	private MetricsIndex architectureMetricsIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private MetricsToArchitectureMetricsMappingIndex metricsToArchitectureMetricsIndex;

	@DeltaSource(MetricsToArchitectureMetricsMappingIndex.class)
	private KeyDelta metricsToArchitectureMetricsDelta;

	@Override
	public void execute() throws StorageException {
		// Must run first: every later step passes these partition lists to the index, and with
		// empty lists nothing would be removed or written.
		fillPartitionDataLists();

		// Removed mappings are handled before updates so that stale architecture entries are gone
		// before new values are written.
		if (!metricsToArchitectureMetricsDelta.getDeletedKeys().isEmpty()) {
			removeDeletedArchitecturePathMetrics();
		}

		if (!metricsDelta.getDeletedKeys().isEmpty()) {
			removeOutdatedEntries(metricsDelta.getDeletedKeys());
		}

		updateEntries();
	}

	/**
	 * Reads all the metric source partitions and their default values from the
	 * index and creates a list of them in the
	 * {@link ArchitectureMetricsIndexSynchronizer#metricPartitionNames}
	 * field.
	 */
	private void fillPartitionDataLists() throws StorageException {
		List<IMetricSource> metricSources = metricSchemaIndex.getMetricSources();
		MetricDirectorySchema schema = metricSchemaIndex.getSchema(false);

		for (int i = 0; i < metricSources.size(); i++) {
			if (metricSources.get(i) instanceof IndexMetricSource) {
				metricPartitionNames.add(((IndexMetricSource) metricSources.get(i)).getMetricPartition());

				// The schema is indexed by metric source position i, not by partition position, so
				// i is used here while the default is stored at the partition position.
				byte[] defaultValue = StorageUtils.serializeCompactObject(schema.getEntry(i).getValueType().getDefaultValue());
				metricPartitionDefaultValues.add(defaultValue);
			}
		}
	}

	private void removeDeletedArchitecturePathMetrics() throws StorageException {
		List<String> architecturePathsToDelete = CollectionUtils.filterAndMap(
				metricsToArchitectureMetricsDelta.getDeletedKeysAsStrings(),
				ArchitectureMetricsUtils::isArchitectureArtifactPath, key -> stripNoMappingSuffix(
						MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[0]));
		// No-mapping keys are reduced to the component path with a trailing slash, matching how
		// updateEntries stores them.
		architectureMetricsIndex.removeEntries(architecturePathsToDelete, metricPartitionNames);
	}

	/**
	 * Finds all architecture paths mapped to the given non-architecture paths
	 * and deletes them.
	 */
	private void removeOutdatedEntries(List<StorageKey> deletedMetricKeys) throws StorageException {
		// Deleted metric keys are raw bytes and must first be decoded to uniform paths before the
		// mapping prefix lookup.
		List<String> unabrreviatedKeys = metricsIndex.rawIndexKeysToUniformPaths(CollectionUtils.map(deletedMetricKeys, StorageKey::getKey));
		List<String> mappingKeys = metricsToArchitectureMetricsIndex.getMappingsStartingWith(unabrreviatedKeys);
		List<String> architecturePaths = CollectionUtils
				.map(mappingKeys, key -> MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[1]);

		architectureMetricsIndex.removeEntries(architecturePaths, metricPartitionNames);
	}

	private void updateEntries() throws StorageException {
		// Collects source paths changed in the metrics delta plus sources whose mapping changed;
		// the set removes duplicates between both.
		Set<String> addedOrChangedKeys = new HashSet<String>(architectureMetricsIndex
				.rawIndexKeysToUniformPaths(metricsDelta.getAddedOrChangedKeysAsBytes()));
		List<String> architectureMetricPaths = CollectionUtils.filterAndMap(
				metricsToArchitectureMetricsDelta.getAddedOrChangedKeysAsStrings(),
				ArchitectureMetricsUtils::isArchitectureArtifactPath,
				ArchitectureMetricsIndexSynchronizer::extractMetricPath);
		addedOrChangedKeys.addAll(architectureMetricPaths);

		List<String> changedKeys = new ArrayList<>(addedOrChangedKeys);

		// primary list: index of partitions, secondary: index of keys
		List<byte[]> metrics = getMetricValues(changedKeys);
		// Each entry lines up with changedKeys by position; an empty inner list means the key has
		// no architecture mapping and writes nothing.
		List<List<String>> mappings = getMappingForKeys(changedKeys);

		PairList<byte[], byte[]> values = new PairList<>();
		for (int partitionIndex = 0; partitionIndex < metricPartitionNames.size(); partitionIndex++) {
			List<String> partitionAsList = Collections.singletonList(metricPartitionNames.get(partitionIndex));

			for (int keyIndex = 0; keyIndex < changedKeys.size(); keyIndex++) {
				List<String> mappedPaths = mappings.get(keyIndex);
				if (mappedPaths != null) {
					// Missing values fall back to the partition default, so mapped components
					// always get an entry for every partition.
					byte[] rawMetricValue = getRawMetricValue(changedKeys, metrics, partitionIndex, keyIndex);
					List<byte[]> indexKeys = metricsIndex.createRawKeys(
							CollectionUtils.map(mappedPaths, ArchitectureMetricsIndexSynchronizer::stripNoMappingSuffix),
							partitionAsList);
					indexKeys.forEach(key -> values.add(key, rawMetricValue));
				}
			}

			// Writes in batches once more than 1000 pairs have accumulated, limiting memory; the
			// final forced call flushes the remainder.
			writeMappingToStoreIfNecessary(values, false);
		}
		writeMappingToStoreIfNecessary(values, true);
	}

	/**
	 * Checks if the number of entries in the given map exceeds
	 * {@link #METRICS_COPY_BATCH_SIZE} and writes it to the store if this is the
	 * case. If parameter <code>forceWrite</code> is <code>true</code>, however,
	 * the map is written and cleared unconditionally.
	 */
	private void writeMappingToStoreIfNecessary(PairList<byte[], byte[]> keyValueMapping, boolean forceWrite)
			throws StorageException {
		// A forced write with an empty list is still passed to the index.
		if (forceWrite || keyValueMapping.size() > METRICS_COPY_BATCH_SIZE) {
			architectureMetricsIndex.setRawMetricValues(keyValueMapping);
			keyValueMapping.clear();
		}
	}

	private static String extractMetricPath(String key) {
		return ArchitectureMetricsUtils
				.removeArchitecturePathPrefix(MetricsToArchitectureMetricsMappingIndex.splitMapping(key)[0]);
	}

	/**
	 * If the path contains the no-mapping marker, returns the component part of
	 * the path followed by a slash; otherwise returns the path unchanged.
	 */
	private static String stripNoMappingSuffix(String path) {
		if (path.contains("--NO_MAPPING--")) {
			// For "comp/-src---NO_MAPPING--" this yields "comp/", the component directory entry.
			return path.split(ArchitectureMetricsUtils.COMPONENT_TO_FILE_SEPARATOR)[0] + "/";
		}
		return path;
	}

	/**
	 * Returns all metrics in a list iterating first on the partitions and
	 * secondary on the given keys like shown in the given example:
	 *
	 * <pre>
	 * <code>
	 * |  Entry1 |  Entry2 |  Entry3
	 * ---------------------------------------
	 * M1 |  Value1 |  Value2 | Value3
	 * M2 |  Value1 |  Value2 | Value3
	 * M3 |  Value1 |  Value2 | Value3
	 * </code>
	 * </pre>
	 * <p>
	 * Which results in: <code>V1 V2 V3 V1 V2 V3 V1 V2 V3</code>
	 */
	private List<byte[]> getMetricValues(List<String> addedOrChangedKeys) throws StorageException {
		// Order is partition-major: the value for partition p and key k sits at p * keyCount + k,
		// which getRawMetricValue relies on.
		PairList<String, String> partitionAndPaths = new PairList<>();
		for (String partition : metricPartitionNames) {
			for (String key : addedOrChangedKeys) {
				partitionAndPaths.add(partition, key);
			}
		}
		return metricsIndex.getRawMetricValues(partitionAndPaths);
	}

	/**
	 * Returns the architecture paths mapped to each of the given keys, in the
	 * same order as the given list.
	 */
	private List<List<String>> getMappingForKeys(List<String> metricKeys) throws StorageException {
		List<List<String>> result = new ArrayList<>();
		for (String key : metricKeys) {
			List<String>combinedKeys = metricsToArchitectureMetricsIndex
					.getMappingsStartingWith(key + "<-sep->");
			result.add(CollectionUtils.map(combinedKeys, (combinedKey) -> MetricsToArchitectureMetricsMappingIndex
					.splitMapping(combinedKey)[1]));
		}
		return result;
	}

	/**
	 * Returns the raw metric value either found in the index or the default
	 * value for that metric if the metric value is not defined in the index.
	 */
	private byte[] getRawMetricValue(List<String> changedKeys, List<byte[]> metrics, int partitionIndex, int keyIndex) {
		// With 3 keys, partition 2 and key 1 read position 7.
		byte[] metric = metrics.get(partitionIndex * changedKeys.size() + keyIndex);
		if (metric == null) {
			return metricPartitionDefaultValues.get(partitionIndex);
		}
		return metric;
	}
}
