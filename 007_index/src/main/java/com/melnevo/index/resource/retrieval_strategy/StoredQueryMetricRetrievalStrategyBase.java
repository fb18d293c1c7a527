/*
 * Derives issue-count metrics from stored issue queries, where each resource path names one stored
 * query and the metric value is the number of issues that query matches. Directory requests expand
 * each path prefix through a resource resolution strategy into the leaf query paths below it, then
 * ask for one entry per path. The schema has a single summed numeric entry whose name comes from
 * the subclass. History requests run the path's query as an issue trend over the subclass's
 * history index and wrap each point as a trend entry.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.IMetricSchemaRetriever;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.user.User;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.resource.resolution_strategy.IResourceResolutionStrategy;
import com.melnevo.index.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import com.melnevo.index.resource.utils.EResourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.QueryEngine;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Serves as a base for retrieval strategies based on the {@link StoredQueryIndex}.
 */
public abstract class StoredQueryMetricRetrievalStrategyBase extends MetricRetrievalStrategyBase implements
		IMetricRetrievalStrategy {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Selects which stored query index is opened by getStoredQueryIndex and which query context
	 * getIssueIds builds, so a subclass fixes the kind of queries it serves.
	 */
	protected final StoredQueryIndex.EStoredQueryType storedQueryType;

	protected StoredQueryMetricRetrievalStrategyBase(ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser,
			StoredQueryIndex.EStoredQueryType storedQueryType) {
		// An empty schema retriever is passed because both getMetricDirectorySchema overrides
		// build the schema locally through createMetricSchema.
		super(projectStorageSystem, globalStorageSystem, currentUser,
				new IMetricSchemaRetriever.EmptySchemaRetriever());
		this.storedQueryType = storedQueryType;
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// Searches the locally built schema linearly; the null argument is ignored by the
		// override, and a name other than getBasicMetricName yields null.
		return getMetricDirectorySchema(null).getAllEntries().stream()
				.filter(entry -> entry.getName().equals(metricName))
				.findFirst()
				.orElse(null);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		ensureNotNullOrEmpty(uniformPathPrefixes);
		List<MetricDirectoryEntry> entries = new ArrayList<>();
		// Results of all prefixes are concatenated in order, and entries reached from overlapping
		// prefixes are not deduplicated.
		for (String uniformPathPrefix : uniformPathPrefixes) {
			UniformPath uniformPath = UniformPathCompatibilityUtil.convert(uniformPathPrefix);

			IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
					.getStrategy(uniformPath, projectStorageSystem);

			// If the uniform path points to issues, it will return scattered issue paths in subdirectories.
			// Therefore we need to aggregate the metrics for each issue path.
			Set<UniformPath> issuePaths = getIssueQueryPaths(uniformPath,
					resourceResolutionStrategy);
			// If the uniform path points directly to an issue, it will return an empty list.
			issuePaths.add(uniformPath);
			// Example: prefix a with child container a/b holding leaf a/b/q1 gives issuePaths
			// {a/b/q1, a}, so up to two entries are added, in HashSet order.
			for (UniformPath issuePath : issuePaths) {
				entries.addAll(getMetricDirectoryEntries(issuePath, historyAccessOption));
			}
		}
		return entries;
	}

	/**
	 * Wraps the single-entry lookup in a list, empty when no entry exists, so overriding
	 * subclasses may return several entries per path.
	 */
	protected List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath queryPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry entry = getMetricDirectoryEntry(queryPath, historyAccessOption);
		if (entry == null) {
			return Collections.emptyList();
		}
		return List.of(entry);
	}

	/**
	 * Given a uniform path, retrieves the paths of all issue queries. Meaning it is expanded to the paths that will
	 * finally lead to issues.
	 */
	@VisibleForTesting
	/* package */ static Set<UniformPath> getIssueQueryPaths(UniformPath uniformPath,
			IResourceResolutionStrategy resourceResolutionStrategy) throws StorageException {
		// Only non-container paths end up in the result; the starting path itself is added to it
		// only if it is listed as a non-container child.
		Set<UniformPath> result = new HashSet<>();
		Set<UniformPath> containersToProcess = new HashSet<>();
		containersToProcess.add(uniformPath);

		// Worklist traversal: a container is expanded, its container children are queued and its
		// other children are collected, until no container remains.
		while (!containersToProcess.isEmpty()) {
			// Takes one pending container; the set allows any processing order, and queuing a
			// container already pending has no effect.
			UniformPath element = CollectionUtils.getAny(containersToProcess);
			Map<String, EResourceType> resourceTypes = resourceResolutionStrategy
					.getResourceChildTypesForPath(element, true, null);
			for (Map.Entry<String, EResourceType> resourceTypeEntry : resourceTypes.entrySet()) {
				UniformPath resourcePath = UniformPathCompatibilityUtil.convert(resourceTypeEntry.getKey());
				// Every child type other than CONTAINER is treated as a leaf query path.
				if (resourceTypeEntry.getValue() == EResourceType.CONTAINER) {
					containersToProcess.add(resourcePath);
				} else {
					result.add(resourcePath);
				}
			}
			// The element is removed only after its children are read, so a child equal to the
			// element itself is not expanded again.
			containersToProcess.remove(element);
		}
		return result;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return createMetricSchema();
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return createMetricSchema();
	}

	@Override
	public List<TrendIndexBase.TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		// The end commit chooses the history index, while the start and end timestamps bound the
		// trend inside the query context.
		StoredQueryDescriptor queryDescriptor = getQueryDescriptorForPath(
				uniformPath, getStoredQueryIndex());
		return convertIssueTrend(
				QueryableEntityUtils.getIssueTrend(getHistoryIndex(end), queryDescriptor.getQuery(),
						new QueryableEntityUtils.QueryContext(projectStorageSystem, globalStorageSystem, currentUser,
								getStoredQueryIndex(),
								start.getTimestamp(), end.getTimestamp(), false)));
	}

	/**
	 * Returns the specific stored query corresponding to the given path.
	 */
	protected static StoredQueryDescriptor getQueryDescriptorForPath(UniformPath uniformPath,
			StoredQueryIndex metricIndex)
			throws StorageException {
		// The root path bypasses the index and yields a descriptor with empty strings.
		if (uniformPath.isRoot()) {
			return new StoredQueryDescriptor("", "");
		}
		// The sub path starting at index 0 is the key of the stored query; an unknown key throws
		// IllegalArgumentException, which getIssueIds catches and logs.
		String queryPath = uniformPath.getSubPath(0).toString();
		return metricIndex.getQuery(queryPath)
				.orElseThrow(() -> new IllegalArgumentException("Unknown metric: " + uniformPath));
	}

	/**
	 * Keeps pair order; each pair becomes one trend entry, for example (1000, 3.0) becomes an
	 * entry at 1000 with values [3.0].
	 */
	private static List<TrendIndexBase.TrendEntry<Object[]>> convertIssueTrend(PairList<Long, Double> trend) {
		List<TrendIndexBase.TrendEntry<Object[]>> result = new ArrayList<>();
		for (int i = 0; i < trend.size(); i++) {
			TrendIndexBase.TrendEntry<Object[]> trendEntry = new TrendIndexBase.TrendEntry<>(trend.getFirst(i),
					new Object[] { trend.getSecond(i) });
			result.add(trendEntry);
		}
		return result;
	}

	/**
	 * Stores the issue count as a double in value slot 0 and leaves the other slots of the entry
	 * untouched; for example 3 ids give value 3.0. issueIds must be non-null.
	 */
	protected static MetricDirectoryEntry getMetricDirectoryEntry(List<String> issueIds, UniformPath uniformPath,
			int metricDirectoryEntryTotalSize) {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath.toString(),
				metricDirectoryEntryTotalSize);
		entry.setValue(0, (double) issueIds.size());
		return entry;
	}

	/**
	 * Returns every id of the history index for the root path; otherwise it evaluates the path's
	 * stored query against that index at the option's timestamp, or now.
	 */
	protected List<String> getIssueIds(UniformPath uniformPath, IKeyedObjectIndex<?> historyIndex,
			HistoryAccessOption historyAccessOption) throws StorageException {
		try {
			if (uniformPath.isRoot()) {
				return new ArrayList<>(historyIndex.getAllIds());
			}
			QueryableEntityUtils.QueryContext queryContext = QueryableEntityUtils.QueryContext
					.ofTimestamp(projectStorageSystem, globalStorageSystem, currentUser, storedQueryType,
							historyAccessOption.getTimestampOrNow());
			// The descriptor is looked up in the context's query index, so the query text matches
			// the requested timestamp.
			StoredQueryDescriptor storedQueryDescriptor = getQueryDescriptorForPath(uniformPath,
					queryContext.queryIndex());
			String query = storedQueryDescriptor.getQuery();

			return QueryEngine.selectIds(historyIndex, query, queryContext);
		} catch (QueryParsingException | IllegalArgumentException | QueryCompilationException e) {
			// Parse, compile and unknown-query failures are only logged, and the method then
			// returns null; StorageException is not caught and reaches the caller.
			LOGGER.warn("Metric query evaluation failed: " + e);
		}
		return null;
	}

	/**
	 * A new schema is built on every call: one numeric entry marked as a quality-neutral size
	 * metric, summed when values are aggregated.
	 */
	protected MetricDirectorySchema createMetricSchema() throws StorageException {
		MetricDirectorySchemaEntry entry = new MetricDirectorySchemaEntry(getBasicMetricName(),
				"Number of issues matching the criteria", MetricDirectorySchemaEntry.EAggregation.SUM,
				EMetricValueType.NUMERIC, EnumSet.of(EMetricProperty.SIZE_METRIC, EMetricProperty.QUALITY_NEUTRAL));
		return new MetricDirectorySchema(List.of(entry));
	}

	/**
	 * Name of the schema's only entry, and the name getMetricDirectorySchemaEntry matches against.
	 */
	protected abstract String getBasicMetricName();

	/**
	 * Retrieves the {@link StoredQueryIndex} from the system.
	 */
	protected final StoredQueryIndex getStoredQueryIndex() throws StorageException {
		// Opens the index anew on each call, so extractMetricHistory opens it twice.
		return StoredQueryIndex.openIndex(projectStorageSystem, storedQueryType);
	}

	/**
	 * Retrieves the history index from the system.
	 */
	protected abstract IKeyedObjectIndex<?> getHistoryIndex(CommitDescriptor commit) throws StorageException;
}
