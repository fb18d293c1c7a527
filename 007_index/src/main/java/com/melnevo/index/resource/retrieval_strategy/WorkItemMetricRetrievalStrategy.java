/*
 * Reads per work item metrics by expanding one history access option into several, reading each
 * through the base strategy and merging the results per path with MetricRetrievalStrategyUtils.
 * Directory lookups collect entries across the expanded options and aggregate them against the
 * directory schema. Trend lookups turn the start and end commits into one commit pair per branch
 * and read each branch's trend. They bucket the values by timestamp in a sorted map, fill in
 * branches that have no value at a timestamp, and aggregate each bucket. Trend relevant commits
 * are cached per start and end pair in a concurrent map shared by all calls on one instance.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.HiddenMetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.MetricDirectoryIndex;
import com.melnevo.core.metrics.directory.MetricDirectoryIndexBase;
import com.melnevo.core.metrics.directory.MetricTrendIndex;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.user.User;
import com.melnevo.index.metrics.MetricNames;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ReadOnlyStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Metric retrieval strategy that accesses per work item metrics. */
public class WorkItemMetricRetrievalStrategy extends IndexMetricRetrievalStrategyBase {

	/**
	 * Metrics which are included by default.
	 */
	public static final Set<String> INCLUDED_DEFAULT_METRICS = Set.of("Change Count",
			"Last Change Date", MetricNames.FINDINGS_COUNT.getName(), MetricNames.FINDINGS_COUNT_YELLOW.getName(),
			MetricNames.FINDINGS_COUNT_RED.getName(), MetricNames.FINDINGS_COUNT_BY_CATEGORY.getName(),
			MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW.getName(),
			MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED.getName(), MetricNames.COMPLETE_BLACKLIST_COUNT.getName(),
			MetricNames.COMPLETE_BLACKLIST_COUNT_RED.getName(), MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.TOLERATED_BLACKLIST_COUNT.getName(), MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.TOLERATED_BLACKLIST_COUNT_RED.getName(), MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT.getName(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW.getName(),
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED.getName());

	/**
	 * Index opened for directory reads when not in hidden mode; in hidden mode it is only compared
	 * against "metrics-dir".
	 */
	private final String metricsDirectoryIndexName;
	/**
	 * Name of the trend index opened by extractMetricHistory.
	 */
	private final String metricsTrendIndexName;
	/**
	 * Expander built from the same project storage system, used by the directory reads and by
	 * expandCommits.
	 */
	private final WorkItemHistoryAccessOptionExpander historyAccessOptionExpander;
	/** Cache of trend relevant commits per start and end commit. */
	private final ConcurrentMap<Pair<CommitDescriptor, CommitDescriptor>, List<ParentedCommitDescriptor>> relevantCommitCache = new ConcurrentHashMap<>();

	public WorkItemMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, String metricsDirectoryIndexName,
			String metricsTrendIndexName, IMetricSchemaRetriever schemaRetriever, boolean onlyHidden) {
		super(projectStorageSystem, globalStorageSystem, currentUser, schemaRetriever, onlyHidden);
		this.metricsDirectoryIndexName = metricsDirectoryIndexName;
		this.metricsTrendIndexName = metricsTrendIndexName;
		historyAccessOptionExpander = new WorkItemHistoryAccessOptionExpander(projectStorageSystem);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Each expanded option is read on its own through the base strategy; options that yield no
		// entry are dropped before aggregation.
		List<HistoryAccessOption> expandedHistoryAccessOptions = historyAccessOptionExpander
				.expandHistoryAccessOption(uniformPath, historyAccessOption);
		List<MetricDirectoryEntry> entryList = new ArrayList<>(expandedHistoryAccessOptions.size());
		for (HistoryAccessOption accessOption : expandedHistoryAccessOptions) {
			MetricDirectoryEntry metricDirectoryEntry = super.getMetricDirectoryEntry(uniformPath, accessOption);
			if (metricDirectoryEntry != null) {
				entryList.add(metricDirectoryEntry);
			}
		}

		// The schema comes from the caller's original option, not from any expanded one.
		MetricDirectorySchema schema = getMetricDirectorySchema(historyAccessOption);
		MetricDirectoryEntry result = MetricRetrievalStrategyUtils.aggregateEntries(uniformPath.toString(), entryList,
				schema);
		// Guards the aggregation: the merged entry must carry exactly one value per schema column.
		CCSMAssert.isTrue(schema.size() == result.getValues().length,
				"Numbers of metric values and schema entries should be equal.");
		return result;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ListMap<String, MetricDirectoryEntry> values = new ListMap<>();
		// Expansion needs UniformPath objects, but the base read below still receives the original
		// string prefixes.
		List<HistoryAccessOption> historyAccessOptions = historyAccessOptionExpander.expandHistoryAccessOption(
				CollectionUtils.map(uniformPathPrefixes, UniformPathCompatibilityUtil::convert), historyAccessOption);
		for (HistoryAccessOption accessOption : historyAccessOptions) {
			List<MetricDirectoryEntry> entries = super.getMetricDirectoryEntries(uniformPathPrefixes, accessOption);
			for (MetricDirectoryEntry entry : entries) {
				// The ListMap groups entries by path, so a path found under several expanded
				// options collects several entries.
				values.add(entry.getUniformPath(), entry);
			}
		}
		// Unlike the single-path method, the schema is taken without reference to the history
		// access option.
		MetricDirectorySchema schema = getMetricDirectorySchema();
		// Produces one aggregated entry per distinct path, in the order of the ListMap's entry
		// set.
		return values.entrySet().stream()
				.map(entry -> MetricRetrievalStrategyUtils.aggregateEntries(entry.getKey(), entry.getValue(), schema))
				.collect(Collectors.toList());
	}

	@Override
	protected MetricDirectoryIndexBase openMetricDirectoryIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		// In hidden mode only an index named "metrics-dir" opens the hidden project index. Any
		// other name gets an empty read-only in-memory store, so lookups on it find nothing.
		if (onlyHidden) {
			if ("metrics-dir".equals(metricsDirectoryIndexName)) {
				return projectStorageSystem.openProjectIndex(HiddenMetricDirectoryIndex.class, historyAccessOption);
			}
			return new HiddenMetricDirectoryIndex(new ReadOnlyStore(new InMemoryStore()));
		}
		// Outside hidden mode the named directory index is opened for the requested option.
		return projectStorageSystem.openProjectIndex(MetricDirectoryIndex.class, metricsDirectoryIndexName,
				historyAccessOption);
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
			CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// Checked first, so a hidden-mode strategy fails before any index is opened.
		verifyNotHiddenForTrend();
		// The trend index is opened with a null history access option; the commit range is applied
		// per branch in extractTrend.
		MetricTrendIndex trendIndex = projectStorageSystem.openProjectIndex(MetricTrendIndex.class, metricsTrendIndexName, null);
		PairList<CommitDescriptor, CommitDescriptor> expandedCommits = expandCommits(uniformPath, start, end);
		// A TreeMap keeps timestamps ascending, which the later lowerEntry lookups and the gap
		// filling depend on.
		NavigableMap<Long, Map<String, Object[]>> trendsPerBranch = new TreeMap<>();
		Set<String> allBranches = new HashSet<>();
		for (Pair<CommitDescriptor, CommitDescriptor> expandedCommit : expandedCommits) {
			CommitDescriptor startCommit = expandedCommit.getFirst();
			CommitDescriptor endCommit = expandedCommit.getSecond();
			List<TrendIndexBase.TrendEntry<Object[]>> trendEntries = extractTrend(trendIndex, uniformPath, startCommit, endCommit);
			// Values are keyed by the end commit's branch. expandCommits yields distinct branches,
			// so one branch does not overwrite another's value at the same timestamp.
			String branchName = endCommit.getBranchName();
			for (TrendIndexBase.TrendEntry<Object[]> trendEntry : trendEntries) {
				trendsPerBranch.computeIfAbsent(trendEntry.timestamp(), ignored -> new HashMap<>()).put(branchName,
						trendEntry.value());
				// Only branches that produced at least one trend entry take part in the later
				// merging.
				allBranches.add(branchName);
			}
		}
		return aggregateTrendsFromDifferentBranches(uniformPath, trendsPerBranch, allBranches);
	}

	@Override
	protected List<ParentedCommitDescriptor> getTrendRelevantCommits(CommitDescriptor start, CommitDescriptor end)
			throws StorageException {
		// Results are wrapped unmodifiable because the same list instance is handed to every
		// caller with the same start and end pair.
		return CollectionUtils.computeIfAbsentWithException(relevantCommitCache, new Pair<>(start, end),
				key -> Collections.unmodifiableList(super.getTrendRelevantCommits(start, end)));
	}

	private List<TrendIndexBase.TrendEntry<Object[]>> aggregateTrendsFromDifferentBranches(UniformPath path,
																						 NavigableMap<Long, Map<String, Object[]>> trendsPerBranch,
																						 Set<String> allBranches) throws StorageException {
		MetricDirectorySchema schema = getMetricDirectorySchema();
		// Walking the sorted key set yields entries in ascending timestamp order.
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>(trendsPerBranch.size());
		for (long timestamp : trendsPerBranch.keySet()) {
			Object[] mergedMetrics = getAggregatedMetricsForTimestamp(path, trendsPerBranch, allBranches, schema,
					timestamp);
			// Timestamps for which no branch yields any metrics produce no trend entry.
			if (mergedMetrics != null) {
				result.add(new TrendIndexBase.TrendEntry<>(timestamp, mergedMetrics));
			}
		}
		return result;
	}

	private @NonNull Object[] getAggregatedMetricsForTimestamp(UniformPath path,
															   NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, Set<String> allBranches,
															   MetricDirectorySchema schema, long timestamp) throws StorageException {
		List<Object[]> metrics = getMetricDirectoryEntriesForTimestamp(path, trendsPerBranch, allBranches, timestamp);
		// Returns null when no branch has values, which the caller skips.
		if (metrics.isEmpty()) {
			return null;
		}
		return MetricRetrievalStrategyUtils.aggregateMetrics(metrics, schema);
	}

	/**
	 * Resolves metric directory entries for a given timestamp in multiple branches.
	 * If the specific timestamp does not exist in a branch, which is the case if there was no work item update in
	 * a branch at that time, previous values are looked up.
	 * <ul>
	 *     <li>The trends contain the metric entries of the last known timestamp of a branch, enabling fast lookups.</li>
	 *     <li>If a branch has metric entries for a previous timestamp, those metrics are used.</li>
	 *     <li>If a branch does not have any prior metric entries, the last metric directory entry is used as a fallback.</li>
	 * </ul>
	 *
	 * @param path All metrics for entries that are descendants of this path will be returned.
	 * @param trendsPerBranch The timestamps map to the metric entries for each branch by name.
	 * @param allBranches The names of all branches
	 * @param timestamp The specific timestamp
	 * @return A list of metric directory entries for the given timestamp across all provided branches.
	 *         If no entries are available, an empty list is returned.
	 */
	private @NonNull List<Object[]> getMetricDirectoryEntriesForTimestamp(UniformPath path,
																		  NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, Set<String> allBranches,
																		  long timestamp) throws StorageException {
		// Never null here, because the timestamp always comes from this map's own key set.
		Map<String, Object[]> valuesPerBranch = trendsPerBranch.get(timestamp);
		List<Object[]> metrics = new ArrayList<>();
		for (String branch : allBranches) {
			// Example with branches A and B, where A has a value only at 10 and B only at 20. At
			// 10, B has no predecessor, so it is read from the directory and stored under 10. At
			// 20, A is found under 10 and reused.
			if (!valuesPerBranch.containsKey(branch)) {
				Object[] lastMetrics = getLastMetricForTimestampAndBranch(path, trendsPerBranch, timestamp, branch);
				if (lastMetrics.length > 0) {
					// Writing the filled value back into this timestamp's map lets the next
					// timestamp find it through lowerEntry instead of reading the directory again.
					valuesPerBranch.put(branch, lastMetrics);
					metrics.add(lastMetrics);
				}
			} else {
				metrics.add(valuesPerBranch.get(branch));
			}
		}
		return metrics;
	}

	private Object[] getLastMetricForTimestampAndBranch(UniformPath path,
														 NavigableMap<Long, Map<String, Object[]>> trendsPerBranch, long timestamp, String branch)
			throws StorageException {
		// lowerEntry is strictly lower, so only the immediately preceding timestamp is checked.
		// That is enough while gaps are filled in ascending order.
		Map.Entry<Long, Map<String, Object[]>> lowerEntry = trendsPerBranch.lowerEntry(timestamp);
		if (lowerEntry != null && lowerEntry.getValue().containsKey(branch)) {
			return lowerEntry.getValue().get(branch);
		} else {
			// Falls back to the branch's directory entry as of this timestamp.
			MetricDirectoryEntry metricDirectoryEntry = super.getMetricDirectoryEntry(path, HistoryAccessOption.readTimestamp(branch, timestamp));
			if (metricDirectoryEntry != null) {
				return metricDirectoryEntry.getValues();
			} else {
				// An empty array means "no data" and makes the caller leave this branch out for
				// the timestamp.
				return new Object[0];
			}
		}
	}

	private PairList<CommitDescriptor, CommitDescriptor> expandCommits(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		IStreamWithException<String, StorageException> branches;
		// On a single branch only the start commit is expanded. Otherwise both commits are
		// expanded and their branch lists are flattened into one stream.
		if (start.getBranchName().equals(end.getBranchName())) {
			branches = IStreamWithException.wrap(
					historyAccessOptionExpander.expandHistoryAccessOption(uniformPath, HistoryAccessOption.readCommit(start))
							.stream().map(HistoryAccessOption::getBranchName), StorageException.class);
		} else {
			branches = IStreamWithException
					.of(IStreamSource.of(StorageException.class, start, end))
					.map(HistoryAccessOption::readCommit)
					.map(option -> historyAccessOptionExpander.expandHistoryAccessOption(uniformPath, option))
					.flatMap(options -> IStreamWithException.of(IStreamSource.ofIterable(options, StorageException.class)))
					.map(HistoryAccessOption::getBranchName);
		}
		// Duplicates are removed, and each branch gets a pair of commits at the start and end
		// timestamps. For example, start main@100 and end feature@200 give (main@100, main@200)
		// and (feature@100, feature@200).
		return branches.distinct().collect(PairList.toPairList(branch -> new CommitDescriptor(branch, start.getTimestamp()),
				branch -> new CommitDescriptor(branch, end.getTimestamp())));
	}

}
