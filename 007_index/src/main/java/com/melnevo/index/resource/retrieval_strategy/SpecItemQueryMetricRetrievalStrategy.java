/*
 * Computes metric directory entries and metric trends for a stored spec item query. It runs the
 * query to get the matching spec item ids and collects each item's code, test and verification
 * references into a QueryResult. From that it derives five query-level values, and after them it
 * appends the metrics that the item-specific delegate reports for the matched items, aggregated
 * with the delegate's schema. For entry listings, each matched item gets its own entry below the
 * query path, and the query's root entry comes last, holding those item entries as children. For
 * history, the query trend is filled in back to the start commit and every item ever matched gets
 * its own trend, possibly computed in parallel on a shared static executor. The two are then
 * merged at each change timestamp using floor lookups.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.EMetricProperty;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry.EAggregation;
import com.melnevo.core.metrics.values.EMetricValueType;
import com.melnevo.core.user.User;
import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemCodeReferenceIndex;
import com.melnevo.index.issue_reference.SpecItemReferenceElement;
import com.melnevo.index.issue_reference.SpecItemRelationReference;
import com.melnevo.index.issue_reference.SpecItemVerificationRetriever;
import com.melnevo.index.query.QueryableEntityUtils;
import com.melnevo.index.query.QueryableEntityUtils.QueryContext;
import com.melnevo.index.query.StoredQueryDescriptor;
import com.melnevo.index.query.StoredQueryIndex;
import com.melnevo.index.query.StoredQueryIndex.EStoredQueryType;
import com.melnevo.index.requirements_tracing.index.SpecItemHistoryIndexAggregation;
import com.melnevo.index.resource.retrieval_strategy.computation.SpecItemMetricCalculator;
import com.melnevo.index.tests.SpecItemTestReferenceIndex;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.MelnevoLogAppender;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.keyed.query.trend.SpecItemTrendItem;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.concurrent.MoreExecutors;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPath.EType;

/**
 * Computes metrics for base spec items obtained by executing the {@link #storedQueryType} against
 * the {@link StoredQueryIndex}.
 */
public class SpecItemQueryMetricRetrievalStrategy extends StoredQueryMetricRetrievalStrategyBase {

	/**
	 * Name of the JVM system property that sets the thread count for per-item trend jobs.
	 */
	private static final String MAX_THREADS_VM_OPTION =
			"com.melnevo.specitem-query-metric-retrieval.max-threads";
	/**
	 * Integer.getInteger reads the system property once at class load; a missing or non-integer
	 * value yields the default 1, so computation stays on one thread unless configured otherwise.
	 */
	private static final int MAX_THREADS = Integer.getInteger(MAX_THREADS_VM_OPTION, 1);
	/**
	 * Must stay declared below MAX_THREADS: static fields initialize in textual order, and
	 * initParallelTaskExecutor reads MAX_THREADS, which would still be 0 if this line came first.
	 */
	private static final IParallelTaskExecutor PARALLEL_TASK_EXECUTOR = initParallelTaskExecutor();

	/**
	 * Uniform path type used to turn each spec item id into the path the delegate is queried with.
	 */
	private final EType itemUniformPathType;
	/**
	 * Supplies per-item metrics; its schema entries come after the query metrics, and its values
	 * are aggregated over the matched items.
	 */
	private final IMetricRetrievalStrategy itemSpecificDelegate;

	public SpecItemQueryMetricRetrievalStrategy(ProjectStorageSystem projectStorageSystem,
												GlobalStorageSystem globalStorageSystem, User currentUser,
												EType itemUniformPathType,
												IMetricRetrievalStrategy itemSpecificDelegate) {
		// Fixes the stored query type to SPEC_ITEM for the base class.
		super(projectStorageSystem, globalStorageSystem, currentUser, EStoredQueryType.SPEC_ITEM);
		this.itemUniformPathType = itemUniformPathType;
		this.itemSpecificDelegate = itemSpecificDelegate;
	}

	/**
	 * Any MAX_THREADS of 1 or less, including zero or negative property values, selects the
	 * sameThread executor; larger values build a cached pool from MoreExecutors with the arguments
	 * 1 and MAX_THREADS.
	 */
	private static IParallelTaskExecutor initParallelTaskExecutor() {
		if (MAX_THREADS <= 1) {
			return IParallelTaskExecutor.sameThread();
		} else {
			// Gives each pool thread a distinct numbered name, e.g.
			// specitem-query-metric-retrieval-0, then specitem-query-metric-retrieval-1.
			AtomicInteger threadIdFactory = new AtomicInteger();
			ThreadFactory threadFactory =
					runnable -> new Thread(runnable,
							"specitem-query-metric-retrieval-" + threadIdFactory.getAndIncrement());
			ExecutorService executorService =
					MoreExecutors.newCachedThreadPool(1, MAX_THREADS, threadFactory);
			return IParallelTaskExecutor
					.forExecutorService(MelnevoLogAppender.wrap(executorService));
		}
	}

	@Override
	protected MetricDirectorySchema createMetricSchema() throws StorageException {
		// Base entries stay at the front of the schema; the list is copied into a new ArrayList
		// because entries are appended to it.
		List<MetricDirectorySchemaEntry> entries = new ArrayList<>(super.createMetricSchema().getAllEntries());
		// These four entries follow the order of the last four values built by
		// getMetricValues(SpecItemTrendItem): test reference count, spec item coverage, code
		// reference count, code reference coverage.
		entries.add(new MetricDirectorySchemaEntry(
						"Test Reference Count",
						"Count of tests referencing the spec items",
						EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(
								EMetricProperty.SIZE_METRIC,
								EMetricProperty.LOW_IS_BAD
						)
				)
		);
		entries.add(new MetricDirectorySchemaEntry(
						"Spec Item Coverage",
						"The ratio of tested items versus all the available items",
						EAggregation.SUM,
						EMetricValueType.NUMERIC,
						EnumSet.of(
								EMetricProperty.RATIO_METRIC,
								EMetricProperty.LOW_IS_BAD
						)
				)
		);
		entries.add(new MetricDirectorySchemaEntry(
						"Code Reference Count",
						"Count of spec item references from production code",
						EAggregation.SUM, EMetricValueType.NUMERIC,
						EnumSet.of(
								EMetricProperty.SIZE_METRIC,
								EMetricProperty.LOW_IS_BAD))
		);
		entries.add(new MetricDirectorySchemaEntry(
						"Code Reference Coverage",
						"The ratio of items referenced from production code versus all the available items",
						EAggregation.SUM, EMetricValueType.NUMERIC,
						EnumSet.of(
								EMetricProperty.RATIO_METRIC,
								EMetricProperty.LOW_IS_BAD))
		);
		// Delegate entries go last, matching concatArrays, which puts item metric values after the
		// query values in every entry built here.
		entries.addAll(this.itemSpecificDelegate.getMetricDirectorySchema().getAllEntries());

		return new MetricDirectorySchema(entries);
	}

	/** {@inheritDoc} */
	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
														HistoryAccessOption historyAccessOption)
			throws StorageException {
		// A null query result means getIssueIds found nothing for this path, so null is returned
		// instead of an entry.
		QueryResult queryResult = getQueryResult(uniformPath, historyAccessOption);
		if (queryResult == null) {
			return null;
		}

		// Items the delegate has no entry for are dropped here, so they add nothing to the
		// aggregated item metrics, yet they still count in the query metrics because queryResult
		// keeps every id.
		Map<MelnevoIssueId, MetricDirectoryEntry> matchedItemMetrics =
				getItemMetrics(queryResult.specItemIds(), historyAccessOption);
		// An empty child list is passed, so this entry's child map is empty; only
		// getMetricDirectoryEntries fills in children.
		MetricDirectoryEntry result = computeQueryMetricDirectoryEntry(
				uniformPath,
				queryResult,
				matchedItemMetrics.values(),
				historyAccessOption,
				Collections.emptyList()
		);
		// Only the total length is checked: query values plus aggregated delegate values against
		// the full schema.
		CCSMAssert.isTrue(
				result.getValues().length == getMetricDirectorySchema(historyAccessOption).size(),
				"Assuming metric values and schema to match."
		);
		return result;
	}

	/**
	 * Builds the entry for the whole query: query-level values from queryResult, then delegate
	 * values aggregated across itemsMetricEntries. Children are keyed by their uniform path
	 * string, so a later child with the same path replaces an earlier one.
	 */
	private MetricDirectoryEntry computeQueryMetricDirectoryEntry(
			UniformPath uniformPath,
			QueryResult queryResult,
			Collection<MetricDirectoryEntry> itemsMetricEntries,
			HistoryAccessOption historyAccessOption,
			List<MetricDirectoryEntry> childEntries
	) throws StorageException {
		MetricDirectorySchema metricSchema =
				itemSpecificDelegate.getMetricDirectorySchema(historyAccessOption);
		// Aggregation uses the delegate's schema, so each value is combined by its own schema
		// entry; the query path string names the aggregated entry.
		Object[] additionalMetricValues = MetricRetrievalStrategyUtils
				.aggregateEntries(uniformPath.toString(), itemsMetricEntries, metricSchema)
				.getValues();

		Object[] metricValues = getMetricValues(queryResult);
		MetricDirectoryEntry entry = new MetricDirectoryEntry(
				uniformPath.toString(),
				MetricRetrievalStrategyUtils.concatArrays(metricValues, additionalMetricValues)
		);
		Map<String, Object[]> childMetrics = new HashMap<>();
		for (MetricDirectoryEntry itemsMetricEntry : childEntries) {
			childMetrics.put(itemsMetricEntry.getUniformPath(), itemsMetricEntry.getValues());
		}
		entry.setChildMetrics(childMetrics);
		return entry;
	}

	/** {@inheritDoc} */
	@Override
	protected List<MetricDirectoryEntry> getMetricDirectoryEntries(UniformPath queryPath,
																   HistoryAccessOption historyAccessOption) throws StorageException {

		// With no query result there are no item entries and no root entry.
		QueryResult queryResult = getQueryResult(queryPath, historyAccessOption);
		if (queryResult == null) {
			return Collections.emptyList();
		}

		Map<MelnevoIssueId, MetricDirectoryEntry> itemMetrics =
				getItemMetrics(queryResult.specItemIds(), historyAccessOption);
		// Capacity is one slot per item plus one for the root entry added last.
		List<MetricDirectoryEntry> entries = new ArrayList<>(itemMetrics.size() + 1);
		// Iterates in HashMap order, so item entries do not follow the order of the query's ids.
		for (Entry<MelnevoIssueId, MetricDirectoryEntry> metricEntryForItem : itemMetrics
				.entrySet()) {
			MelnevoIssueId issueId = metricEntryForItem.getKey();
			MetricDirectoryEntry itemMetricEntry = metricEntryForItem.getValue();
			// Each item's path sits below the query path, and its query metrics come from a
			// QueryResult cut down to that item, so counts and coverage describe only that item,
			// not the whole query.
			MetricDirectoryEntry queryAndItemMetricEntry =
					computeItemMetricDirectoryEntry(buildItemSpecificUniformPath(queryPath, issueId),
							itemMetricEntry,
							queryResult.forSingleSpecItem(issueId)
					);
			entries.add(queryAndItemMetricEntry);
		}
		// Built after the item entries so they can become its children; it ends up as the last
		// element of the returned list.
		MetricDirectoryEntry rootEntry =
				computeQueryMetricDirectoryEntry(queryPath, queryResult, itemMetrics.values(),
						historyAccessOption, entries);
		entries.add(rootEntry);
		return entries;
	}

	/**
	 * Builds a map from Melnevo issue IDs to their corresponding metric directory entries for the
	 * given spec items. Items without a metric directory entry are left out.
	 */
	private @NonNull Map<MelnevoIssueId, MetricDirectoryEntry> getItemMetrics(
			Collection<MelnevoIssueId> specItems,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Fetched once so every returned entry can be checked against the same schema length.
		MetricDirectorySchema schema =
				itemSpecificDelegate.getMetricDirectorySchema(historyAccessOption);
		Map<MelnevoIssueId, MetricDirectoryEntry> entriesForItems = new HashMap<>();
		for (MelnevoIssueId specItem : specItems) {
			// The delegate is queried at the item's own path, not at the path below the query used
			// in getMetricDirectoryEntries.
			UniformPath path = specItem.computeUniformPath(itemUniformPathType);
			MetricDirectoryEntry entry = itemSpecificDelegate
					.getMetricDirectoryEntry(path, historyAccessOption);
			if (entry != null) {
				CCSMAssert.isTrue(entry.getValues().length == schema.size(),
						"Schema and metric values supposed to match");
				entriesForItems.put(specItem, entry);
			}
		}
		return entriesForItems;
	}

	/**
	 * @param itemUniformPath       Uniform path of the spec item below the query.
	 * @param itemMetricEntry       Metric entry for the given spec item as retrieved by the item-specific
	 *                              strategy.
	 * @param singleItemQueryResult QueryMetric result of the current query with only metrics for the current item to
	 *                              avoid aggregation of all items.
	 * @return A directory entry containing the computed query metric values restricted to this item followed
	 * by all metric values of the given {@code itemMetricEntry}.
	 */
	private static @NonNull MetricDirectoryEntry computeItemMetricDirectoryEntry(
			UniformPath itemUniformPath,
			MetricDirectoryEntry itemMetricEntry,
			QueryResult singleItemQueryResult
	) {
		Object[] queryMetricValuesForSingleItem = getMetricValues(singleItemQueryResult);
		Object[] itemMetricValues = itemMetricEntry.getValues();
		// Unlike the root entry, the item's values are copied over unchanged, with no aggregation.
		return new MetricDirectoryEntry(
				itemUniformPath.toString(),
				MetricRetrievalStrategyUtils
						.concatArrays(queryMetricValuesForSingleItem, itemMetricValues));
	}

	/**
	 * Executes the query using the {@link StoredQueryIndex} at {@code queryPath} and returns information
	 * about the specification item references matching the query.
	 */
	private QueryResult getQueryResult(UniformPath queryPath, HistoryAccessOption historyAccessOption)
			throws StorageException {

		// Opened for the same history option as the reference lookups below, so ids and references
		// describe the same point in history.
		SpecItemHistoryIndexAggregation historyIndexAggregation =
				SpecItemHistoryIndexAggregation.of(projectStorageSystem, historyAccessOption);
		List<String> specItemIds =
				getIssueIds(queryPath, historyIndexAggregation, historyAccessOption);
		// Null from getIssueIds is passed up as null; an empty id list still produces a
		// QueryResult.
		if (specItemIds == null) {
			return null;
		}

		// The three reference lists are read in parallel with specItemIds: QueryResult.of takes
		// element i of each for the id at index i.
		List<ArrayList<SpecItemCodeReference>> codeReferences =
				getCodeReferences(specItemIds, historyAccessOption);
		List<HashSet<PartitionAndPath>> testReferences =
				getTestReferences(specItemIds, historyAccessOption);

		List<Set<SpecItemReferenceElement>> verifiedSpecItemReferences =
				getSpecItemVerifiesReferences(specItemIds, historyAccessOption);

		return QueryResult.of(specItemIds, codeReferences, testReferences, verifiedSpecItemReferences);
	}

	private List<ArrayList<SpecItemCodeReference>> getCodeReferences(
			List<String> specItemIds,
			HistoryAccessOption historyAccessOption
	) throws StorageException {

		SpecItemCodeReferenceIndex specItemCodeReferenceIndex =
				projectStorageSystem
						.openProjectIndex(SpecItemCodeReferenceIndex.class, historyAccessOption);

		// The index is opened on every call for the given history option and answers for all ids
		// in one request.
		return specItemCodeReferenceIndex.getSpecItemCodeReferences(specItemIds);
	}

	private List<HashSet<PartitionAndPath>> getTestReferences(
			List<String> specItemIds,
			HistoryAccessOption historyAccessOption
	) throws StorageException {

		SpecItemTestReferenceIndex specItemTestReferenceIndex =
				projectStorageSystem
						.openProjectIndex(SpecItemTestReferenceIndex.class, historyAccessOption);

		return specItemTestReferenceIndex.getTestReferences(specItemIds);
	}

	private List<Set<SpecItemReferenceElement>> getSpecItemVerifiesReferences(
			List<String> specItemIds,
			HistoryAccessOption historyAccessOption
	) throws StorageException {

		SpecItemVerificationRetriever retriever =
				new SpecItemVerificationRetriever(globalStorageSystem, projectStorageSystem);
		// Internal id strings are converted to MelnevoIssueId before the call; results come back
		// per id.
		@Nullable List<@Nullable SpecItemRelationReference> specItemReferencesForIssueIds =
				retriever.retrieveSpecItemsAreVerifiedBy(
						specItemIds.stream().map(MelnevoIssueId::fromInternalId).toList(),
						historyAccessOption,
						true
				);

		List<Set<SpecItemReferenceElement>> result = new ArrayList<>();

		// A null result from the retriever yields an empty list rather than one set per id.
		if (specItemReferencesForIssueIds == null) {
			return result;
		}

		for (SpecItemRelationReference specItemReferencesForIssue : specItemReferencesForIssueIds) {
			// A null element becomes an empty set so that the element keeps its position next to
			// its spec item id.
			if (specItemReferencesForIssue == null) {
				result.add(Set.of());
			} else {
				result.add(specItemReferencesForIssue.targets());
			}
		}

		return result;
	}

	/**
	 * Represents the result of a query executed against the {@link StoredQueryIndex}. It lists all ids
	 * of the matching spec items and contains the respective code references, test references and
	 * verified spec item references for each one.
	 */
	private record QueryResult(List<MelnevoIssueId> specItemIds,
							   Map<MelnevoIssueId, List<SpecItemCodeReference>> references,
							   Map<MelnevoIssueId, List<PartitionAndPath>> testReferences,
							   Map<MelnevoIssueId, Set<SpecItemReferenceElement>> verifiedSpecItemReferences) {

		/**
		 * @param specItemIds List of internal Melnevo issue ids.
		 */
		private static QueryResult of(List<String> specItemIds,
									  List<? extends List<SpecItemCodeReference>> codeReferences,
									  List<? extends Set<PartitionAndPath>> testReferences,
									  List<Set<SpecItemReferenceElement>> verifiedSpecItemReferences) {

			// Reference data goes into maps keyed by the parsed id, so later lookups do not depend
			// on list positions.
			List<MelnevoIssueId> parsedSpecItemIds = new ArrayList<>(specItemIds.size());
			Map<MelnevoIssueId, List<SpecItemCodeReference>> parsedReferences = new HashMap<>();
			Map<MelnevoIssueId, Set<SpecItemReferenceElement>> parsedVerifiedSpecItemReferences =
					new HashMap<>();

			Map<MelnevoIssueId, List<PartitionAndPath>> parsedTestReferences = new HashMap<>();
			// Each of the four lists is read at the same index i, so each must hold at least as
			// many elements as specItemIds.
			for (int i = 0; i < specItemIds.size(); i++) {
				String specItemId = specItemIds.get(i);
				List<SpecItemCodeReference> specItemCodeReferences = codeReferences.get(i);
				Set<SpecItemReferenceElement> verifiedSpecItems = verifiedSpecItemReferences.get(i);
				Set<PartitionAndPath> specItemTestReferences = testReferences.get(i);

				// A duplicated id is added to the list twice, while each map keeps only the data
				// from its last index.
				MelnevoIssueId parsedSpecItemId = MelnevoIssueId.fromInternalId(specItemId);
				parsedSpecItemIds.add(parsedSpecItemId);

				// Items whose code references are null get no key, so references.get returns null
				// for them, e.g. in forSingleSpecItem.
				if (specItemCodeReferences != null) {
					parsedReferences.put(parsedSpecItemId, specItemCodeReferences);
				}

				if (specItemTestReferences != null) {
					// The test reference set is copied into a new list, so the record holds its
					// own list rather than the set from the index.
					parsedTestReferences.put(parsedSpecItemId, new ArrayList<>(specItemTestReferences));
				}

				// Verified references are always stored, even when empty, unlike code and test
				// references, which are skipped when null.
				parsedVerifiedSpecItemReferences.put(parsedSpecItemId, verifiedSpecItems);
			}
			return new QueryResult(parsedSpecItemIds, parsedReferences, parsedTestReferences,
					parsedVerifiedSpecItemReferences);
		}

		/**
		 * Reduces the result to the ids plus four counts computed by SpecItemMetricCalculator;
		 * getMetricValues then turns these counts into counts and ratios, so entries and trends
		 * share one path.
		 */
		private SpecItemTrendItem toTrendItem() {

			int verifiedSpecItemsCount =
					SpecItemMetricCalculator.computeSpecItemVerifiesCountMetric(references.values(),
							testReferences.values(), verifiedSpecItemReferences.values());
			int testedItemsCount =
					SpecItemMetricCalculator.computeTestedItemsCount(specItemIds, references, testReferences,
							verifiedSpecItemReferences);

			int nonTestCodeReferences =
					SpecItemMetricCalculator.computeProductionCodeReferencesCount(references.values());
			int nonTestItemsCount =
					SpecItemMetricCalculator.computeItemsWithProductionCodeReferencesCount(references);

			return new SpecItemTrendItem(specItemIds, verifiedSpecItemsCount, testedItemsCount,
					nonTestCodeReferences, nonTestItemsCount);
		}

		/**
		 * @return Copy of this {@link QueryResult} with only information for the given {@code specItemId}.
		 */
		private QueryResult forSingleSpecItem(MelnevoIssueId specItemId) {
			// Collections.singletonMap allows null values, so an item with no code or test
			// references keeps its key mapped to null rather than losing the key.
			return new QueryResult(
					List.of(specItemId),
					Collections.singletonMap(specItemId, references.get(specItemId)),
					Collections.singletonMap(specItemId, testReferences.get(specItemId)),
					Collections.singletonMap(specItemId, verifiedSpecItemReferences.get(specItemId))
			);
		}
	}

	@Override
	protected String getBasicMetricName() {
		return "Spec Items";
	}

	@Override
	protected SpecItemHistoryIndexAggregation getHistoryIndex(CommitDescriptor commit)
			throws StorageException {
		// Used with the end commit in getSpecItemQueryTrend to read the query's history.
		return SpecItemHistoryIndexAggregation.of(projectStorageSystem, commit);
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath,
														   CommitDescriptor start, CommitDescriptor end) throws StorageException {
		// First builds the query trend keyed by timestamp, then merges it with each matched item's
		// own trend.
		NavigableMap<Long, SpecItemTrendItem> specItemQueryTrend =
				getSpecItemQueryTrend(uniformPath, start, end);
		return processSpecItemQueryTrend(start, end, specItemQueryTrend);
	}

	/**
	 * Retrieves spec item query trend for the given query.
	 * Uses {@link QueryableEntityUtils#getSpecItemTrend} to get the trend and ensures that the trend contains an entry
	 * for the start commit.
	 */
	private NavigableMap<Long, SpecItemTrendItem> getSpecItemQueryTrend(UniformPath uniformPath,
																		CommitDescriptor start,
																		CommitDescriptor end) throws StorageException {
		StoredQueryDescriptor queryDescriptor =
				getQueryDescriptorForPath(uniformPath, getStoredQueryIndex());
		// Evaluates the stored query over history between the start and end timestamps; the result
		// is copied into a TreeMap so floor lookups and the insertion below work.
		NavigableMap<Long, SpecItemTrendItem> specItemTrend = new TreeMap<>(QueryableEntityUtils
				.getSpecItemTrend(getHistoryIndex(end), queryDescriptor.getQuery(),
						QueryContext.ofTrend(projectStorageSystem, globalStorageSystem, currentUser,
								storedQueryType, start.getTimestamp(), end.getTimestamp()))
				.toMap());
		// Without a query entry at or before start, floor lookups for early timestamps would find
		// nothing, so the query is evaluated at the start commit. For example, keys 200 and 300
		// with start 100 gain a key 100.
		if (specItemTrend.floorEntry(start.getTimestamp()) == null) {
			QueryResult queryResult = getQueryResult(uniformPath, HistoryAccessOption.readCommit(start));
			CCSMAssert.isNotNull(queryResult,
					() -> String.format("Expected \"%s\" to be not null for uniform path %s and commit %s",
							"queryResult", uniformPath, start));
			specItemTrend.put(start.getTimestamp(), queryResult.toTrendItem());
		}
		// After the fill-in above, the map holds at least the start entry whenever queryResult is
		// non-null.
		CCSMAssert.isFalse(specItemTrend.isEmpty(), "Expected spec item trend to not be empty");
		return specItemTrend;
	}

	/**
	 * Takes the {@link SpecItemTrendItem}s for each relevant query result and computes the spec item
	 * metric trend for each of the matched spec items individually. It merges the query trend with the
	 * spec item trends to provide the final metric trend.
	 */
	private @NonNull List<TrendEntry<Object[]>> processSpecItemQueryTrend(CommitDescriptor start,
																		  CommitDescriptor end, NavigableMap<Long, SpecItemTrendItem> queryTrend)
			throws StorageException {
		Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemsTrends =
				buildTrendPerSpecItem(start, end, queryTrend);
		return mergeTrends(queryTrend, specItemsTrends);
	}

	/**
	 * Merges the query trend with the given item trends into a trend only containing metrics.
	 */
	private List<TrendEntry<Object[]>> mergeTrends(NavigableMap<Long, SpecItemTrendItem> queryTrend,
												   Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemsTrends)
			throws StorageException {
		// The schema is read without a history option here, unlike the entry paths, which pass
		// one.
		MetricDirectorySchema itemSchema = itemSpecificDelegate.getMetricDirectorySchema();
		// Every timestamp where the query or any item changed becomes one output entry.
		SortedSet<Long> allChangeTimestamps = getAllChangeTimestamps(queryTrend, specItemsTrends);
		List<TrendEntry<Object[]>> result = new ArrayList<>(allChangeTimestamps.size());
		for (Long l : allChangeTimestamps) {
			long changeTimestamp = l;
			// Takes the latest query state at or before the timestamp; this needs a query entry at
			// or before every timestamp, which is why getSpecItemQueryTrend adds one at start.
			SpecItemTrendItem queryTrendItem = queryTrend.floorEntry(changeTimestamp).getValue();
			List<Object[]> itemMetrics = new ArrayList<>(queryTrendItem.getSpecItemCount());
			for (MelnevoIssueId specItem : queryTrendItem.getSpecItems()) {
				// Uses each item's latest values at or before the timestamp. For an item first
				// matched at 200 whose history starts at 250, getSpecItemTrend adds an entry at
				// 200 so this lookup finds one.
				itemMetrics.add(specItemsTrends.get(specItem).floorEntry(changeTimestamp).getValue());
			}
			// Query values for that moment come first, then the item values aggregated by the item
			// schema, the same layout used for directory entries.
			result.add(
					new TrendEntry<>(changeTimestamp, mergeQueryAndItemMetrics(getMetricValues(queryTrendItem),
							itemMetrics, itemSchema)));
		}
		return result;
	}

	private static @NonNull SortedSet<Long> getAllChangeTimestamps(
			NavigableMap<Long, SpecItemTrendItem> queryTrend,
			Map<MelnevoIssueId, NavigableMap<Long, Object[]>> specItemTrends
	) {
		// TreeSet sorts and removes duplicates, e.g. query keys {100, 300} and item keys {200,
		// 300} give 100, 200, 300.
		SortedSet<Long> allChangeTimestamps = new TreeSet<>(queryTrend.keySet());
		for (NavigableMap<Long, Object[]> specItemTrend : specItemTrends.values()) {
			allChangeTimestamps.addAll(specItemTrend.keySet());
		}
		return allChangeTimestamps;
	}

	/**
	 * @param queryMetrics Aggregated query metrics for all spec items.
	 * @param itemMetrics  List of metrics for each spec item retrieved by using the item-specific strategy.
	 */
	private static Object[] mergeQueryAndItemMetrics(Object[] queryMetrics,
													 List<Object[]> itemMetrics, MetricDirectorySchema schema) {
		// Aggregates the item rows value by value according to the schema, then appends them after
		// the query values.
		Object[] aggregatedItemMetrics = MetricRetrievalStrategyUtils.aggregateMetrics(itemMetrics, schema);
		return MetricRetrievalStrategyUtils.concatArrays(queryMetrics, aggregatedItemMetrics);
	}

	private Map<MelnevoIssueId, NavigableMap<Long, Object[]>> buildTrendPerSpecItem(
			CommitDescriptor start,
			CommitDescriptor end, NavigableMap<Long, SpecItemTrendItem> queryTrend)
			throws StorageException {
		// One job per item ever matched in the query trend, each with the timestamp when the query
		// first matched it.
		Map<MelnevoIssueId, Long> firstItemOccurrences = getFirstItemOccurrences(queryTrend);
		try {
			List<Callable<Entry<MelnevoIssueId, NavigableMap<Long, Object[]>>>> jobs =
					firstItemOccurrences.entrySet().stream().map(entry -> getTrendJob(entry, start, end))
							.toList();
			// Jobs run on the shared executor; Collectors.toMap would reject duplicate keys, but
			// the keys come from a map, so each is unique.
			return PARALLEL_TASK_EXECUTOR.executeInParallelAndCombine(jobs, Collectors
					.toMap(Entry::getKey, Entry::getValue));
		} catch (ExecutionException e) {
			// A StorageException from a job is rethrown unchanged, so callers see the declared
			// exception type; any other cause becomes an IllegalStateException.
			if (e.getCause() instanceof StorageException storageException) {
				throw storageException;
			}
			throw new IllegalStateException("Error during spec item trend computation", e);
		} catch (InterruptedException e) {
			// Interruption is reported as IllegalStateException, with the InterruptedException
			// attached as the cause.
			throw new IllegalStateException("Spec item trend computation was interrupted", e);
		}
	}

	private static @NonNull Map<MelnevoIssueId, Long> getFirstItemOccurrences(
			NavigableMap<Long, SpecItemTrendItem> queryTrend) {
		Map<MelnevoIssueId, Long> firstItemOccurrences = new HashMap<>();
		// The trend is walked in ascending timestamp order and putIfAbsent keeps the first value,
		// so an item matched at 100 and again at 300 maps to 100.
		for (Entry<Long, SpecItemTrendItem> queryTrendEntry : queryTrend.entrySet()) {
			long queryTrendEntryTimestamp = queryTrendEntry.getKey();
			queryTrendEntry.getValue().getSpecItems().forEach(
					matchedItem -> firstItemOccurrences.putIfAbsent(matchedItem, queryTrendEntryTimestamp));
		}
		return firstItemOccurrences;
	}

	private @NonNull Callable<Entry<MelnevoIssueId, NavigableMap<Long, Object[]>>> getTrendJob(
			Map.Entry<MelnevoIssueId, Long> entry, CommitDescriptor start, CommitDescriptor end
	) {
		// When MAX_THREADS is above 1 the job may run on a pool thread, so the delegate calls
		// inside getSpecItemTrend can run concurrently for different items.
		return () -> Map.entry(entry.getKey(),
				getSpecItemTrend(start, end, entry.getKey(), entry.getValue()));
	}

	private NavigableMap<Long, Object[]> getSpecItemTrend(CommitDescriptor start,
														  CommitDescriptor end, MelnevoIssueId specItemId, long firstOccurrenceInQueryTrend)
			throws StorageException {
		UniformPath path = specItemId.computeUniformPath(itemUniformPathType);
		List<TrendEntry<Object[]>> history = itemSpecificDelegate.extractMetricHistory(path, start, end);
		// TreeMap enables floor lookups; a later history entry with the same timestamp replaces an
		// earlier one.
		NavigableMap<Long, Object[]> result = new TreeMap<>();
		for (TrendEntry<Object[]> trendEntry : history) {
			result.put(trendEntry.timestamp(), trendEntry.value());
		}

		// If the delegate's history holds nothing at or before the first match, the item is read
		// at that moment on the end commit's branch. For example, history keys {250} with a first
		// match at 200 gain an entry at 200.
		if (result.floorKey(firstOccurrenceInQueryTrend) == null) {
			MetricDirectoryEntry directoryEntry =
					itemSpecificDelegate.getMetricDirectoryEntry(path,
							HistoryAccessOption.readCommit(
									new CommitDescriptor(end.getBranchName(), firstOccurrenceInQueryTrend)));
			// A null delegate entry adds nothing; the emptiness check below then decides.
			if (directoryEntry != null) {
				result.put(firstOccurrenceInQueryTrend, directoryEntry.getValues());
			}
		}
		// An empty trend would break the floor lookups in mergeTrends, so it fails here with the
		// item and commit range named.
		if (result.isEmpty()) {
			throw new IllegalStateException(
					"Unable to build trend for item " + specItemId + " start: " + start + " end: " + end);
		}
		return result;
	}

	/**
	 * @return The metric values as computed for the given {@link QueryResult}.
	 */
	private static Object[] getMetricValues(QueryResult queryResult) {
		// Goes through the trend item, so directory entries and trend entries derive their values
		// the same way.
		return getMetricValues(queryResult.toTrendItem());
	}

	private static Object[] getMetricValues(SpecItemTrendItem trendItem) {
		// Counts are widened to double so every value in the array is numeric, like the schema's
		// NUMERIC types.
		double specItemCount = trendItem.getSpecItemCount();
		double testReferenceCount = trendItem.getTestReferencesCount();
		// Coverage is computed from tested items relative to all items; the code reference
		// coverage below uses items with production references in the same way.
		double specItemCoverage =
				SpecItemMetricCalculator.computeSpecItemCoverageMetric(trendItem.getTestedItemsCount(),
						trendItem.getSpecItemCount());

		double codeReferenceCount = trendItem.getProductionCodeReferencesCount();
		double codeReferenceCoverage =
				SpecItemMetricCalculator.computeSpecItemCoverageMetric(trendItem.getProductionItemsCount(),
						trendItem.getSpecItemCount());

		// Position matters: spec item count first, then the four values in the order of the schema
		// entries added in createMetricSchema.
		return new Object[]{specItemCount, testReferenceCount, specItemCoverage,
				codeReferenceCount, codeReferenceCoverage};
	}

	/**
	 * Computes the correct uniform path for the spec item of the given (query) uniform path.
	 *
	 * <pre>
	 * Given   queryPath = [ ALM:PROJECT:SCOPE:SpecItemQuery ] and itemId = TS-123
	 * Returns computedPath = [ ALM:PROJECT:SCOPE:SpecItemQuery, TS-123 ]
	 * </pre>
	 */
	private static UniformPath buildItemSpecificUniformPath(UniformPath queryPath,
															MelnevoIssueId itemId) {
		// Segments are copied so queryPath is not changed; the item's internal id is appended and
		// the query path's type is kept.
		List<String> segments = new ArrayList<>(queryPath.getPathSegments());
		segments.add(itemId.getInternalId());
		return UniformPath.ofSegments(queryPath.getType(), segments);
	}

}
