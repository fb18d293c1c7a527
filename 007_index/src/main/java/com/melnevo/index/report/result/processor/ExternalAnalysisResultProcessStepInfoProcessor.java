package com.melnevo.index.report.result.processor;

import com.google.common.base.Preconditions;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.metrics.MetricsIndex;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricSchemaIndex;
import com.melnevo.core.metrics.schema.MetricSchemaIndexUtils;
import com.melnevo.index.external.ExternalProcessStepInfo;
import com.melnevo.index.external.result.ExternalAnalysisResultProcessStepInfo;
import com.melnevo.index.external.update.ExternalMetricsLastUpdateIndex;
import com.melnevo.index.external.update.TokenElementIndexesUpdater;
import com.melnevo.index.repository.history.EChangeEntryOrigin;
import com.melnevo.index.repository.history.EElementHistoryChangeType;
import com.melnevo.index.repository.history.ElementHistoryEntry;
import com.melnevo.index.repository.history.ElementHistoryIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * The collector for external process metrics.
 */
public class ExternalAnalysisResultProcessStepInfoProcessor
		extends ExternalAnalysisResultProcessorBase<ExternalProcessStepInfo, ExternalAnalysisResultProcessStepInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Reference to external process artifact index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-artifacts")
	private TokenElementIndex processArtifactIndex;

	/** Reference to external process metrics index. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "process-metrics")
	private MetricsIndex processMetricsIndex;

	/** Reference to external process artifact schema index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "process-metric-schema")
	private MetricSchemaIndex processArtifactSchemaIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ProcessStepPartitionAndPathToMetricIdMappingIndex processStepPartitionAndPathToMetricIdMappingIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalMetricsLastUpdateIndex externalMetricsLastUpdateIndex;

	private ElementHistoryIndex elementHistoryIndex;

	/** Method to set the {@link ElementHistoryIndex} */
	public void setElementHistoryIndex(ElementHistoryIndex elementHistoryIndex) {
		this.elementHistoryIndex = elementHistoryIndex;
	}

	/** Buffer for source paths to element content */
	private final PairList<String, TokenElementInfo> artifactContent = new PairList<>();

	/** Buffer for custom metrics for the source paths and partition */
	private final Map<String, PairList<String, Serializable>> customMetricsById = new HashMap<>();

	/** Buffer with partition and paths and all the metrics found on them */
	private final PairList<PartitionAndPath, String> metricForPartitionAndPath = new PairList<>();

	/**
	 * Only non-code paths are handled here; everything else is dropped by
	 * filterToRelevantStringPaths in the base class.
	 */
	@Override
	public boolean isRelevantPath(UniformPath uniformPath) {
		return uniformPath.isNonCodePath();
	}

	@Override
	public Class<ExternalAnalysisResultProcessStepInfo> getResultClass() {
		return ExternalAnalysisResultProcessStepInfo.class;
	}

	/**
	 * Extracts the metrics out of the provided process step info. Stores the data in
	 * the respective buffers
	 *
	 * @return true in case the uniform path / element should be added to the global
	 * artifact index, false otherwise.
	 */
	@Override
	public boolean extract(String partition, UniformPath uniformPath, ExternalAnalysisResultProcessStepInfo analysisResult, CommitDescriptor resultsCommit, CommitDescriptor resultsForCommit, BasicTokenElementInfo element) {
		// A result without data is logged and reported as false, which per the base contract means
		// the path cannot be assigned to a resource in the global index.
		ExternalProcessStepInfo processInfo = analysisResult.getData();
		if (processInfo == null) {
			LOGGER.warn("Missing process info for {}", uniformPath);
			return false;
		}
		// The text element is buffered before metrics are checked, so a step with no valid metrics
		// still gets its description stored on persist.
		artifactContent.add(uniformPath.toString(), buildTextElement(uniformPath, processInfo.getDescription()));

		Map<String, Object> customMetrics = processInfo.getAllMetrics();
		// A step without metrics is still a valid artifact, so this returns true rather than
		// false.
		if (customMetrics.isEmpty()) {
			return true;
		}

		// The schema is read anew for every extracted result; if reading fails, every metric is
		// treated as unconfigured and this returns false.
		return collectMetricValuesById(customMetrics, readSchemaFromIndex(), uniformPath, partition);
	}

	/**
	 * Reads schema of metrics from the process metric schema index
	 * @return a map with all {@link MetricDirectorySchemaEntry} by metric id
	 * Tries to read, has to check for StorageException inside which logs the error
	 * When failing returns an empty map
	 */
	private Map<String, MetricDirectorySchemaEntry> readSchemaFromIndex() {
		// A StorageException is logged and turned into an empty map, so extraction carries on
		// instead of failing the whole upload.
		Map<String, MetricDirectorySchemaEntry> schema;
		try {
			schema = MetricSchemaIndexUtils.readSchema(processArtifactSchemaIndex);
		} catch (StorageException e) {
			LOGGER.error("Could not read metric schema", e);
			schema = Collections.emptyMap();
		}
		return schema;
	}

	/**
	 * Goes through all the current metrics values and computes if they have the correct schema defined
	 * In that case adds them to the buffer objects in order to store them in the index layer later
	 *
	 * @param customMetrics containing the current process metric values
	 * @param schema        with the defined metric schema conditions
	 * @param uniformPath   the current uniformPath of the process
	 * @param partition     the uploaded partition
	 * @return true if at least one of the entries in customMetrics has a valid schema
	 */
	private boolean collectMetricValuesById(Map<String, Object> customMetrics, Map<String, MetricDirectorySchemaEntry> schema, UniformPath uniformPath, String partition) {
		// Becomes true only if at least one metric id is found in the schema; unknown ids are
		// skipped with a warning, not rejected.
		boolean addedEntries = false;
		for (Map.Entry<String, Object> customMetric : customMetrics.entrySet()) {
			String metricId = customMetric.getKey();
			Object metricValue = customMetric.getValue();
			MetricDirectorySchemaEntry schemaEntry = schema.get(metricId);

			if (schemaEntry == null) {
				LOGGER.warn("Metric must be configured in schema: {}", metricId);
				continue;
			}
			// Throws for null values, wrong value types and unsupported schema types, which aborts
			// this extraction in the middle of the loop.
			Serializable serializableValue = ensureSerializableFormat(metricValue, schemaEntry, metricId);
			customMetricsById.computeIfAbsent(metricId, x -> new PairList<>()).add(uniformPath.toString(), serializableValue);
			//needed for the ExternalMetricsLastUpdateIndex and the metric id mapping index
			metricForPartitionAndPath.add(new PartitionAndPath(partition, uniformPath.toString()), metricId);
			// Each accepted metric records its partition and path as well, so that processDeleted
			// can later tell which stored ids were not reported again.
			addedEntries = true;
		}
		return addedEntries;
	}

	/**
	 * @return a new {@link TokenElementInfo} with the provided parameter with the language set to TEXT
	 */
	private static TokenElementInfo buildTextElement(UniformPath uniformPath, @Nullable String description) {
		// A null description becomes an empty text, and line separators are normalized so that the
		// same content compares equal across platforms.
		return TokenElementInfo.createWithLocalPreprocessing(uniformPath, ELanguage.TEXT,
				StringUtils.normalizeLineSeparatorsPlatformIndependent(StringUtils.emptyIfNull(description)));
	}

	/**
	 * Makes sure numeric and {@link Assessment} metrics are persisted in the correct format.
	 *
	 * @param value       the metric value, expected to match the value type of the schema entry
	 * @param schemaEntry the defined schema of the metric
	 * @param metricName  the metricId
	 */
	private static Serializable ensureSerializableFormat(Object value, MetricDirectorySchemaEntry schemaEntry, String metricName) throws IllegalStateException {
		// Null metric values are rejected up front, before the schema type is looked at.
		Preconditions.checkNotNull(value, "Metric must not be null: %s", metricName);

		return switch (schemaEntry.getValueType()) {
			case NUMERIC -> {
				Preconditions.checkState(value instanceof Number, "Expected numeric metric: " + value);
				// Every number is stored as a double, for example an Integer 3 becomes 3.0.
				yield ((Number) value).doubleValue();
			}
			case ASSESSMENT -> {
				Preconditions.checkState(value instanceof Assessment, "Expected assessment metric: " + value);
				yield (Assessment) value;
			}
			// Only NUMERIC and ASSESSMENT values can be stored; the other types always throw.
			case TIMESTAMP, DATE_ONLY -> throw new IllegalStateException("Timestamp metrics are not supported yet: " + metricName);
			case STRING -> throw new IllegalStateException("String metrics are not supported yet: " + metricName);
			case COUNTER_SET -> throw new IllegalStateException("Counter set metrics are not supported yet: " + metricName);
		};
	}

	@Override
	public void persist(CommitDescriptor commit) throws StorageException {
		// With nothing buffered, no index is touched at all, including the mapping and last-update
		// indexes.
		if (artifactContent.isEmpty()) {
			return;
		}
		// Artifacts are written before the history update, which reads from the same artifact
		// index.
		processArtifactIndex.setTokenElements(artifactContent);

		for (Map.Entry<String, PairList<String, Serializable>> customMetric : customMetricsById.entrySet()) {
			String metricId = customMetric.getKey();

			PairList<String, Serializable> metricValues = customMetric.getValue();
			processMetricsIndex.setMetricValues(metricValues, metricId);
		}

		// Calculate and store changes in the element history index
		new TokenElementIndexesUpdater(processArtifactIndex, elementHistoryIndex, EChangeEntryOrigin.EXTERNAL_UPLOAD)
				.calculateAndStoreAddedOrChangedHistory(commit, artifactContent);


		// The mapping index is filled from the same buffer that
		// computeMetricIdsThatNeedToBeUpdated compares against.
		processStepPartitionAndPathToMetricIdMappingIndex.addPartitionPathToMetricIdMappings(metricForPartitionAndPath);
		// Every reported metric on each partition and path is stamped with the commit timestamp.
		externalMetricsLastUpdateIndex.setMetricInPartitionLastUpdated(metricForPartitionAndPath, commit.getTimestamp());
	}

	/**
	 * Removes all metrics that are no longer reported from the process metrics index
	 * and removes the elements that have no metrics left.
	 */
	@Override
	public void processDeleted(Collection<PartitionAndPath> deletedPartitionAndPaths, CommitDescriptor commit) throws StorageException {
		// Metric ids stored for the collected partitions and paths that are no longer reported
		SetMap<PartitionAndPath, String> metricIdsThatNeedToBeDeleted = computeMetricIdsThatNeedToBeUpdated();

		// Removes all the metrics for all the PartitionAndPaths that no longer have metrics
		processStepPartitionAndPathToMetricIdMappingIndex.removeDeletedMetrics(metricIdsThatNeedToBeDeleted);
		// Stale ids are removed from both bookkeeping indexes before the metric values themselves.
		externalMetricsLastUpdateIndex.removeDeletedMetrics(metricIdsThatNeedToBeDeleted);

		// Removes all of the metrics from the Metrics Index
		SetMap<String, UniformPath> pathsToDeleteByMetric = computePathsToDeleteByMetric(metricIdsThatNeedToBeDeleted);
		// Also adds to pathsToDeleteByMetric every metric of the deleted paths, so that the loop
		// below removes those values too.
		deleteMetricsForFilesWithoutUpdates(deletedPartitionAndPaths, pathsToDeleteByMetric);
		for (Map.Entry<String, Set<UniformPath>> entry : pathsToDeleteByMetric.entrySet()) {
			processMetricsIndex.removeEntriesForUniformPaths(entry.getValue(), entry.getKey());
		}

		// Runs last, because it reads the mapping index after removeDeletedMetrics has changed it.
		removeElementsWithoutAnyMetricsLeft(deletedPartitionAndPaths, commit);
	}

	/**
	 * Removes all elements from the process artifact index for which no metrics are left on that path
	 * and records their deletion in the {@link ElementHistoryIndex}.
	 */
	private void removeElementsWithoutAnyMetricsLeft(Collection<PartitionAndPath> deletedPartitionAndPaths,
													 CommitDescriptor commit) throws StorageException {
		// Copied into a mutable list, since the stream result of getDeletedProcessInfos cannot be
		// changed and removeIf is used below.
		List<String> deletedProcessInfos = new ArrayList<>(getDeletedProcessInfos(deletedPartitionAndPaths));
		// The deleted paths lose all their mappings first, so any entries still found for the same
		// path string come from some other partition.
		processStepPartitionAndPathToMetricIdMappingIndex.removeAllMetricsFor(deletedPartitionAndPaths);

		// Keep the paths that still have entries in the processStepPartitionAndPathToMetricId index
		Set<String> uniformPathsWithValues =
				processStepPartitionAndPathToMetricIdMappingIndex.hasEntriesForUniformPath(deletedProcessInfos);
		// A path that still has metrics, for example in another partition, keeps its artifact
		// element.
		deletedProcessInfos.removeIf(uniformPathsWithValues::contains);

		// Only elements with no metrics left anywhere are removed and get a DELETE history entry.
		processArtifactIndex.removeTokenElements(deletedProcessInfos);

		// Set history entry of deleted elements
		for (String deletedProcessInfo : deletedProcessInfos) {
			elementHistoryIndex.setHistoryEntry(deletedProcessInfo, new ElementHistoryEntry(
					EElementHistoryChangeType.DELETE, commit,
					EChangeEntryOrigin.EXTERNAL_UPLOAD));
		}
	}

	/**
	 * Compares {@link ExternalProcessStepInfo} metrics that should be persisted for a given {@link PartitionAndPath}
	 * to the metrics that currently exist in the index for the given {@link PartitionAndPath}.
	 *
	 * @return a SetMap with all metricIds that exist for the PartitionAndPath in the index but not in the {@link ExternalProcessStepInfo}.
	 */
	private SetMap<PartitionAndPath, String> computeMetricIdsThatNeedToBeUpdated() throws StorageException {
		// Starts from every id currently stored for the paths reported in this run.
		SetMap<PartitionAndPath, String> metricIdsThatNeedToBeDeleted =
				processStepPartitionAndPathToMetricIdMappingIndex.getMetricIdsByPath(metricForPartitionAndPath.getFirstList());

		for (Pair<PartitionAndPath, String> entry : metricForPartitionAndPath) {
			// Removing the ids reported now leaves only the stale ones; a path whose ids were all
			// reported again ends up with none.
			metricIdsThatNeedToBeDeleted.remove(entry.getFirst(), entry.getSecond());
		}
		return metricIdsThatNeedToBeDeleted;
	}

	/**
	 * Re-formats a {@link SetMap} of {@link PartitionAndPath} -> {@link String} (metricIds)
	 * to metricId -> {@link UniformPath}.
	 */
	private static SetMap<String, UniformPath> computePathsToDeleteByMetric(
			SetMap<PartitionAndPath, String> metricIdsThatNeedToBeDeletedByPartitionAndPath) {
		SetMap<String, UniformPath> pathsToDeleteByMetric = new SetMap<>();
		for (Map.Entry<PartitionAndPath, Set<String>> entry : metricIdsThatNeedToBeDeletedByPartitionAndPath.entrySet()) {
			Set<String> metricIdsThatNeedToBeDeleted = entry.getValue();
			for (String metricId : metricIdsThatNeedToBeDeleted) {
				// The conversion is done once for each metric id, even though it only depends on
				// the entry.
				UniformPath deletedPath = UniformPathCompatibilityUtil.convert(entry.getKey().getUniformPath());
				pathsToDeleteByMetric.add(metricId, deletedPath);
			}
		}
		return pathsToDeleteByMetric;
	}

	/**
	 * @return the uniform paths of the deleted {@link ExternalProcessStepInfo}s as strings.
	 */
	private static List<String> getDeletedProcessInfos(Collection<PartitionAndPath> deletedPartitionAndPaths) {
		return deletedPartitionAndPaths.stream()
				.map(PartitionAndPath::getUniformPath)
				.map(UniformPathCompatibilityUtil::convert)
				.map(UniformPath::toString)
				.toList();
	}

	/**
	 * Deletes all process metrics for files that have no corresponding updates or additions in the current run.
	 * This ensures that metrics are removed for files whose metrics have not been reported and therefore are
	 * no longer valid or relevant.
	 *
	 * @param deletedPartitionAndPaths A collection of {@link PartitionAndPath} objects that were flagged
	 *                                 for deletion.
	 * @param pathsToDeleteByMetric    The collection of metric paths mapped to metricIds, which need cleanup.
	 */
	private void deleteMetricsForFilesWithoutUpdates(Collection<PartitionAndPath> deletedPartitionAndPaths,
													 SetMap<String, UniformPath> pathsToDeleteByMetric) throws
			StorageException {

		// Returns early so the mapping index is not queried with an empty list.
		if (deletedPartitionAndPaths.isEmpty()) {
			return;
		}

		SetMap<PartitionAndPath, String> metricIds =
				processStepPartitionAndPathToMetricIdMappingIndex.getMetricIdsByPath(new ArrayList<>(deletedPartitionAndPaths));

		List<ExternalMetricsLastUpdateIndex.MetricIdPathAndPartition> metricIdPathAndPartitionsToDelete = new ArrayList<>();
		for (Map.Entry<PartitionAndPath, Set<String>> entry : metricIds) {
			for (String metricId : entry.getValue()) {
				// Adds to the caller's map in place; the caller relies on this mutation.
				pathsToDeleteByMetric.add(metricId, UniformPathCompatibilityUtil.convert(entry.getKey().getUniformPath()));
				metricIdPathAndPartitionsToDelete.add(
						new ExternalMetricsLastUpdateIndex.MetricIdPathAndPartition(
								metricId,
								entry.getKey().toUniformPath(),
								entry.getKey().getPartition()));
			}
		}

		// Last-update entries are removed by metric id, path and partition together.
		externalMetricsLastUpdateIndex.removeEntries(metricIdPathAndPartitionsToDelete);
	}

	@Override
	public void reset() {
		// metricForPartitionAndPath is not cleared here, so its entries stay in place across
		// uploads.
		artifactContent.clear();
		customMetricsById.clear();
	}
}
