/*
 * Serves test-execution metrics that are stored once per partition. Each requested path is
 * expanded into one container path per partition plus a fixed "-implementation-" container, those
 * containers are read from the test-execution directory index, and their values are merged per
 * metric source into one entry under the requested, unpartitioned path. Trends follow the same
 * expansion: each container's history comes from the base class, is reversed, and is merged by
 * timestamp. The partition set given at construction limits the containers; when it is null,
 * partitions are read from the index again on every call.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.google.common.collect.Sets;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.source.IMetricSource;
import com.melnevo.core.user.User;
import com.melnevo.index.resource.ResourceServiceUtils;
import com.melnevo.index.testimpact.TestMetricsSynchronizer;
import com.melnevo.index.tests.TestExecutionIndexes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * If partitions are {@code null} metrics for all Partitions are returned.
 */
public class TestMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Partitions to read. Null means every partition found under the test-execution container, and
	 * it is resolved per call through getPartitions(index, partitions).
	 */
	private final @Nullable Set<String> partitions;

	public TestMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, @Nullable Set<String> partitions,
			IMetricSchemaRetriever schemaRetrieverFactory) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetrieverFactory, false);
		this.partitions = partitions;
	}

	/** Returns all partitions which the current strategy incorporates. */
	public Optional<Set<String>> getPartitions() {
		return Optional.ofNullable(partitions);
	}

	private static @NonNull Set<String> getPartitions(MetricDirectoryIndexBase index,
			@Nullable Set<String> partitions) throws StorageException {
		// A null set is resolved against the index that was passed in, so the result follows that
		// index's history state.
		if (partitions == null) {
			return getAllPartitions(index);
		}
		return partitions;
	}

	private static Set<String> getAllPartitions(MetricDirectoryIndexBase index) throws StorageException {
		// Partitions are the children of the single entry at the test-execution prefix. An index
		// without that entry yields an empty set, so later lookups query only the
		// "-implementation-" container.
		MetricDirectoryEntry container = index.getMetricDirectoryEntry(EType.TEST_EXECUTION.getPrefix());
		if (container == null) {
			return Set.of();
		}

		// Child keys are the prefix, a separator and an escaped partition segment. Stripping the
		// first two and unescaping the rest leaves the bare partition name that getContainerPaths
		// expects.
		return CollectionUtils.mapToSet(container.getChildMetricsMap().keySet(),
				path -> UniformPath.unescapeSegment(StringUtils.stripPrefix(path,
						EType.TEST_EXECUTION.getPrefix() + UniformPathUtils.SEPARATOR)));
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return (MetricDirectoryIndexBase) projectStorageSystem.openProjectIndex(
				TestExecutionIndexes.TEST_EXECUTION_METRICS_DIRECTORY_INDEX_TYPE,
				"test-execution-metrics-dir", historyAccessOption);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		MetricDirectoryIndexBase index = openMetricDirectoryIndex(historyAccessOption);
		MetricDirectorySchema metricDirectorySchema = getMetricDirectorySchema(
				historyAccessOption.cloneToUnbranchedAccessOption());
		return getMetricDirectoryEntry(uniformPath, index, metricDirectorySchema, this.partitions);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ensureNotNullOrEmpty(uniformPathPrefixes);
		MetricDirectoryIndexBase metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);

		Set<String> partitions = getPartitions(metricDirectoryIndex, this.partitions);
		// Each prefix becomes one container prefix per partition plus the implementation
		// container, so with two partitions a single prefix turns into three prefixes for the base
		// class.
		List<String> containerPrefixes = UniformPathCompatibilityUtil.convertCollection(uniformPathPrefixes).stream()
				.flatMap(path -> getContainerPaths(path, partitions).stream()).collect(Collectors.toList());

		List<MetricDirectoryEntry> metricDirectoryEntries = super.getMetricDirectoryEntries(containerPrefixes,
				historyAccessOption);

		// Nested test executions are dropped. The remaining entries for the same test from
		// different partitions are then grouped by their path without the partition segment. Each
		// group is merged into one entry, so the result has one entry per unpartitioned path, in
		// hash-map order rather than prefix order.
		Map<UniformPath, List<MetricDirectoryEntry>> metricEntriesByPath = metricDirectoryEntries.stream()
				.filter(e -> !isNestedTestExecution(e.getUniformPath()))
				.collect(Collectors.groupingBy(t -> getUnpartitionedPath(t.getUniformPath())));

		List<MetricDirectoryEntry> aggregatedMetrics = new ArrayList<>();
		MetricDirectorySchema metricDirectorySchema = getMetricDirectorySchema(
				historyAccessOption.cloneToUnbranchedAccessOption());
		metricEntriesByPath
				.forEach((path, entries) -> aggregatedMetrics.add(mergeEntries(path, entries, metricDirectorySchema)));

		return aggregatedMetrics;
	}

	@Override
	public boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A null option gets false instead of being passed on to the index lookup.
		if (historyAccessOption == null) {
			return false;
		}

		return getMetricDirectoryEntry(uniformPath, historyAccessOption) != null;
	}

	private static boolean isNestedTestExecution(String uniformPath) {
		// Matches paths that start with the test-implementation prefix and also contain the
		// test-execution prefix anywhere. Such paths are skipped both as top-level entries and as
		// child metrics, so they do not feed test-execution aggregates.
		return uniformPath.startsWith(EType.TEST_IMPLEMENTATION.getPrefix())
				&& uniformPath.contains(EType.TEST_EXECUTION.getPrefix());
	}

	/**
	 * Removes the first segment from the {@link UniformPath}, assuming it contains some form of partitioning
	 * information.
	 */
	@VisibleForTesting
	static UniformPath getUnpartitionedPath(String path) {
		// Keeps the type and drops the first segment after it. For example, a path whose segments
		// are partition, suite, test becomes the same type followed by suite, test.
		UniformPath uniformPath = UniformPathCompatibilityUtil.convert(path);
		return UniformPath.ofSegments(uniformPath.getType())
				.resolve(uniformPath.getSubPath(1));
	}

	@Override
	protected List<TrendEntry<Object[]>> extractTrend(MetricTrendIndex trendIndex, UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// The directory and schema are read at the end commit, so partitions and metric sources
		// are those present at the end of the range.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readCommit(end);
		List<List<TrendEntry<Object[]>>> trendEntries =
				getTrendsPerPartition(trendIndex, uniformPath, start, end, historyAccessOption);

		return computeAggregatedTrendEntries(trendEntries, getMetricDirectorySchema(
						historyAccessOption.cloneToUnbranchedAccessOption()),
				MetricRetrievalStrategyUtils.getMetricSources(
						getMetricDirectorySchema(historyAccessOption.cloneToUnbranchedAccessOption())));
	}

	/**
	 * Merges multiple trend histories of one path (as there could be multiple containers in different partitions)
	 * into one aggregated history. This works by gathering all distinct timestamps, then going through them
	 * sequentially, updating each container's history state to its last entry at or before that timestamp, and
	 * aggregating the metrics of these entries into one value.
	 */
	private static List<TrendEntry<Object[]>> computeAggregatedTrendEntries(
			List<List<TrendEntry<Object[]>>> trendEntries, MetricDirectorySchema metricDirectorySchema,
			List<IMetricSource> metricSources) {
		// One read position per container history. Every list must be non-empty and in ascending
		// timestamp order; getTrendsPerPartition ensures this by skipping empty trends and
		// reversing each one. Positions only move forward because timestamps are visited in
		// ascending order.
		List<Integer> indices = new ArrayList<>(Collections.nCopies(trendEntries.size(), 0));

		// The union of all timestamps, with duplicates removed and sorted ascending. One
		// aggregated entry is produced for each.
		List<Long> timestamps =
				trendEntries.stream().flatMap(Collection::stream).map(TrendEntry::timestamp).distinct().sorted()
						.toList();

		List<TrendEntry<Object[]>> aggregatedTrend = new ArrayList<>();

		for (Long timestamp : timestamps) {
			List<Object[]> values = new ArrayList<>();
			for (int i = 0; i < trendEntries.size(); i++) {
				Integer j = indices.get(i);
				List<TrendEntry<Object[]>> entries = trendEntries.get(i);

				// A container whose current entry is later than the timestamp has no value yet and
				// is left out. Example: A at 1 and 3 and B at 2 give timestamp 1 from A1 alone, 2
				// from A1 and B2, and 3 from A3 and B2.
				if (entries.get(j).timestamp() <= timestamp) {

					// Advance to the last entry that is not after the timestamp. A container with
					// no newer entry keeps contributing its latest value.
					while (j < entries.size() - 1 && entries.get(j + 1).timestamp() <= timestamp) {
						j++;
					}

					indices.set(i, j);
					values.add(entries.get(j).value());
				}
			}

			aggregatedTrend.add(new TrendEntry<>(timestamp,
					getAggregatedValues(values, metricDirectorySchema, metricSources)));
		}
		return aggregatedTrend;
	}

	private @NonNull List<List<TrendEntry<Object[]>>> getTrendsPerPartition(MetricTrendIndex trendIndex,
			UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryIndexBase metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);

		Set<String> partitions = getPartitions(metricDirectoryIndex, this.partitions);
		List<List<TrendEntry<Object[]>>> trendEntries = new ArrayList<>();
		for (String containerPath : getContainerPaths(uniformPath, partitions)) {
			List<TrendEntry<Object[]>> trend = super.extractTrend(trendIndex,
					UniformPathCompatibilityUtil.convert(containerPath), start, end);
			// Empty trends are dropped so the merge can read the first entry of every list. The
			// rest are reversed, because computeAggregatedTrendEntries walks each list in
			// ascending timestamp order.
			if (!trend.isEmpty()) {
				trendEntries.add(CollectionUtils.reverse(trend));
			}
		}
		return trendEntries;
	}

	@Override
	public IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The index and schema are opened once and captured by the returned lambda, so every
		// lookup through it sees the same history state.
		MetricDirectoryIndexBase metricDirectoryIndex = openMetricDirectoryIndex(historyAccessOption);
		MetricDirectorySchema schema = getMetricDirectorySchema();
		return uniformPath -> getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath),
				metricDirectoryIndex, schema, this.partitions);
	}

	private static @Nullable MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			MetricDirectoryIndexBase index, MetricDirectorySchema metricDirectorySchema,
			@Nullable Set<String> partitions) throws StorageException {
		// Containers without an entry come back as nulls and are dropped, so the merge covers only
		// partitions that hold the path.
		List<MetricDirectoryEntry> entries =
				index.getMetricDirectoryEntries(getContainerPaths(uniformPath, getPartitions(index, partitions)))
						.stream().filter(Objects::nonNull).collect(Collectors.toList());
		if (entries.isEmpty()) {
			LOGGER.info("No entry metric directory entry found for: " + uniformPath);
			return null;
		}
		for (MetricDirectoryEntry entry : entries) {
			// Each entry passes through adjustSchemaEntries before merging, because the merge
			// reads values by schema position.
			ResourceServiceUtils.adjustSchemaEntries(metricDirectorySchema, entry);
		}
		return mergeEntries(uniformPath, entries, metricDirectorySchema);
	}

	private static MetricDirectoryEntry mergeEntries(UniformPath uniformPath, List<MetricDirectoryEntry> entries,
			MetricDirectorySchema metricDirectorySchema) {
		// Children are merged first into a fresh entry at the unpartitioned path. The entry's own
		// values are then the aggregate of every container's values.
		List<IMetricSource> metricSources = MetricRetrievalStrategyUtils.getMetricSources(metricDirectorySchema);

		MetricDirectoryEntry metricDirectoryEntry = appendChildMetricDirectoryEntry(uniformPath, entries,
				metricDirectorySchema, metricSources);

		Object[] aggregated = getAggregatedValues(CollectionUtils.map(entries, MetricDirectoryEntry::getValues),
				metricDirectorySchema, metricSources);
		metricDirectoryEntry.setValues(aggregated);
		return metricDirectoryEntry;
	}

	private static @NonNull MetricDirectoryEntry appendChildMetricDirectoryEntry(UniformPath uniformPath,
			List<MetricDirectoryEntry> entries, MetricDirectorySchema metricDirectorySchema,
			List<IMetricSource> metricSources) {
		ListMap<String, Object[]> childMetricLists = new ListMap<>();
		// Group children of the same path of different partitions together.
		for (MetricDirectoryEntry entry : entries) {
			for (Entry<String, Object[]> stringEntry : entry.getChildMetricsMap().entrySet()) {
				if (isNestedTestExecution(stringEntry.getKey())) {
					continue;
				}
				// A child key of container C is C, a separator and a rest, and only the rest is
				// kept. The same child under different partitions therefore collapses to one key
				// whose value arrays are merged below.
				childMetricLists.add(
						StringUtils.stripPrefix(stringEntry.getKey(), entry.getUniformPath() + UniformPathUtils.SEPARATOR),
						stringEntry.getValue());
			}
		}

		MetricDirectoryEntry metricDirectoryEntry = new MetricDirectoryEntry(uniformPath.toString(),
				metricDirectorySchema);
		for (String childKey : childMetricLists.getKeys()) {
			// Aggregate and append child-entries.
			List<Object[]> metricsToMerge = childMetricLists.getCollection(childKey);
			Object[] aggregated = new Object[metricSources.size()];
			for (int i = 0; i < metricSources.size(); i++) {
				int finalI = i;
				// Nulls are dropped before aggregating, so a partition that lacks a metric does
				// not count. If every partition lacks it, the source aggregates an empty list.
				List<Object> values =
						metricsToMerge.stream().map(metrics -> metrics[finalI]).filter(Objects::nonNull)
								.collect(Collectors.toList());
				aggregated[i] = metricSources.get(i).aggregate(values, metricDirectorySchema.getEntry(i));
			}
			metricDirectoryEntry.setChildMetrics(uniformPath + UniformPathUtils.SEPARATOR + childKey, aggregated);
		}

		return metricDirectoryEntry;
	}

	/**
	 * Builds the result column by column. Value i of every array is collected, nulls are removed,
	 * and the list goes to metric source i with schema entry i. Example: arrays [3, null] and [5,
	 * 2] give source 0 the list 3, 5 and source 1 the list 2. Every array must hold at least as
	 * many values as there are sources.
	 */
	private static Object[] getAggregatedValues(List<Object[]> entries, MetricDirectorySchema metricDirectorySchema,
			List<IMetricSource> metricSources) {
		Object[] aggregated = new Object[metricSources.size()];
		for (int i = 0; i < metricSources.size(); i++) {
			int finalI = i;
			List<Object> values = CollectionUtils.map(entries, entry -> entry[finalI]);
			values.removeIf(Objects::isNull);
			aggregated[i] = metricSources.get(i).aggregate(values, metricDirectorySchema.getEntry(i));
		}
		return aggregated;
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		// The trend index is opened with a null history option, while the directory used to find
		// partitions is read at the end commit inside extractTrend.
		MetricTrendIndex trendIndex =
				(MetricTrendIndex) projectStorageSystem.openProjectIndex(TestExecutionIndexes.TEST_EXECUTION_METRICS_TREND_INDEX_TYPE,
						"test-execution-metric-trend", null);

		return extractTrend(trendIndex, uniformPath, start, end);
	}

	private static @NonNull List<String> getContainerPaths(UniformPath uniformPath, Set<String> partitions) {
		// Every lookup covers the "-implementation-" container in addition to the given
		// partitions. Sets.union keeps it once even if it is already among them.
		return CollectionUtils.map(Sets.union(partitions, Set.of("-implementation-")),
				partition -> TestMetricsSynchronizer.getPartitionedPath(partition, uniformPath.toString()));
	}
}
