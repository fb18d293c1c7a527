/*
 * Presents several metric retrieval strategies as one by placing their results side by side, in
 * the iteration order of the strategies collection. Schemas are folded into one schema that lists
 * the first strategy's entries, then the second's, and so on. Each composite value array is filled
 * by copying every strategy's values at an offset equal to the summed schema sizes of the
 * strategies before it. Per-path entries from all strategies are grouped by path before being
 * composed. Metric histories are grouped by timestamp; where a strategy has no value at a
 * timestamp, the gap is filled from its previous value or from a lookup at that time, and the
 * values are then concatenated in the same order.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.BinaryOperator;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Metric retrieval strategy that combines the results of multiple retrieval strategies. */
/*package*/ class CombiningMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	/**
	 * The iteration order of this collection decides where each strategy's values sit in the
	 * composite schema and arrays, so every method relies on it being the same on each pass.
	 */
	private final Collection<IMetricRetrievalStrategy> strategies;

	public CombiningMetricRetrievalStrategy(Collection<IMetricRetrievalStrategy> strategies) {
		this.strategies = strategies;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		// Folds the per-strategy schemas from left to right, so the result lists the schema
		// entries in strategy order; with no strategies the result is null.
		return mergeForEachStrategy(strategy -> strategy.getMetricDirectorySchema(historyAccess),
				CombiningMetricRetrievalStrategy::mergeSchema);
	}

	/**
	 * Merges two {@link MetricDirectorySchema} instances into a single schema containing all schema entries of
	 * {@code one} and {@code two}. Throws an {@link IllegalStateException} if both schemas contain an entry with the
	 * same name.
	 *
	 * @param one the first schema
	 * @param two the second schema
	 * @return A newly created {@link MetricDirectorySchema} containing all entries of {@code one} and all entries of
	 * 		{@code two}.
	 */
	private static MetricDirectorySchema mergeSchema(MetricDirectorySchema one, MetricDirectorySchema two) {
		// mergeForEachStrategy starts its fold with null, so the first strategy's schema passes
		// through here unchanged.
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}
		// Insertion order keeps one's entries before two's, which matches the value offsets used
		// in composeCompositeEntry.
		Map<String, MetricDirectorySchemaEntry> entriesByName = new LinkedHashMap<>();
		Iterator<MetricDirectorySchemaEntry> entryIter = Stream.of(one, two).map(MetricDirectorySchema::getAllEntries)
				.flatMap(Collection::stream).iterator();
		while (entryIter.hasNext()) {
			MetricDirectorySchemaEntry schemaEntry = entryIter.next();
			MetricDirectorySchemaEntry previousSchemaEntry = entriesByName.put(schemaEntry.getName(), schemaEntry);
			if (previousSchemaEntry != null) {
				throw new IllegalStateException(
						"Got schema entry with same name (%s) in multiple schemas: %s and %s".formatted(
								schemaEntry.getName(), one, two));
			}
		}
		return new MetricDirectorySchema(entriesByName.values());
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		// composeCompositeEntry computes each strategy's value offset from the size of the schema
		// that this no-argument variant returns.
		return mergeForEachStrategy(IMetricRetrievalStrategy::getMetricDirectorySchema,
				CombiningMetricRetrievalStrategy::mergeSchema);
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// The first strategy in collection order that knows the metric wins; the result is null
		// only if none of them does.
		for (IMetricRetrievalStrategy strategy : strategies) {
			MetricDirectorySchemaEntry schemaEntry = strategy.getMetricDirectorySchemaEntry(metricName);
			if (schemaEntry != null) {
				return schemaEntry;
			}
		}
		return null;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Strategies with no entry for the path are left out of the map, but a composite entry
		// carrying the composite schema is still built and returned.
		Map<IMetricRetrievalStrategy, MetricDirectoryEntry> entriesByStrategy = new HashMap<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			MetricDirectoryEntry strategyEntry = strategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);
			if (strategyEntry != null) {
				entriesByStrategy.put(strategy, strategyEntry);
			}
		}
		MetricDirectorySchema compositeSchema = getMetricDirectorySchema(historyAccessOption);
		return composeCompositeEntry(uniformPath.toString(), compositeSchema, entriesByStrategy);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Entries from all strategies are grouped by their uniform path string, so each path
		// yields one composite entry even when several strategies returned it.
		Map<String, Map<IMetricRetrievalStrategy, MetricDirectoryEntry>> entryByUniformPathAndStrategy = getMetricEntriesByPathAndStrategy(
				uniformPathPrefixes, historyAccessOption);
		MetricDirectorySchema compositeSchema = getMetricDirectorySchema(historyAccessOption);
		List<MetricDirectoryEntry> result = new ArrayList<>();
		// The paths come from a HashMap, so the returned list follows neither the order of the
		// prefixes nor any sort order.
		for (String path : entryByUniformPathAndStrategy.keySet()) {
			Map<IMetricRetrievalStrategy, MetricDirectoryEntry> entriesByStrategy = entryByUniformPathAndStrategy.get(
					path);
			result.add(composeCompositeEntry(path, compositeSchema, entriesByStrategy));
		}
		return result;
	}

	private @NonNull MetricDirectoryEntry composeCompositeEntry(String path, MetricDirectorySchema compositeSchema,
			Map<IMetricRetrievalStrategy, MetricDirectoryEntry> entriesByStrategy) throws StorageException {
		// Values are laid out by strategy: if the first strategy's schema has 3 entries and the
		// second's has 2, the first strategy's values land at indices 0 to 2 and the second's at 3
		// and 4.
		MetricDirectoryEntry compositeEntry = new MetricDirectoryEntry(path, compositeSchema);
		Map<String, Object[]> compositeEntryChildMetrics = new HashMap<>();
		int valueOffset = 0;
		for (IMetricRetrievalStrategy strategy : strategies) {
			@Nullable MetricDirectoryEntry strategyEntry = entriesByStrategy.get(strategy);
			if (strategyEntry != null) {
				// the composite entry value indices match the concatenation of the individual strategy values
				// -> simple copy
				for (int i = 0; i < strategyEntry.getValues().length; i++) {
					compositeEntry.setValue(valueOffset + i, strategyEntry.getValueWithoutNullAssert(i));
				}
				// the composite child metrics holds the same paths as the ones of the children of the strategy entry
				Map<String, Object[]> strategyChildEntriesMap = strategyEntry.getChildMetricsMap();
				for (Entry<String, Object[]> entry : strategyChildEntriesMap.entrySet()) {
					Object[] strategyPathChildMetrics = entry.getValue();
					// Child-metric arrays are shared across strategies for the same child path:
					// the first strategy to report a path allocates the array, and later
					// strategies write their slice at their own offset.
					Object[] compositeMetrics = compositeEntryChildMetrics.get(entry.getKey());
					// To save memory, the value array of the composite child metrics is maintained because the combining
					// strategy creates a new array only
					// when the current array is insufficient.
					Object[] newCompositeMetrics = writeMetricsInto(compositeMetrics, strategyPathChildMetrics,
							compositeSchema, valueOffset);
					// writeMetricsInto returns the same array when it was already large enough, so
					// the map only needs updating when a new array was made.
					if (compositeMetrics != newCompositeMetrics) {
						compositeEntryChildMetrics.put(entry.getKey(), newCompositeMetrics);
					}
				}
			}
			// The offset advances even when this strategy had no entry, so later strategies keep
			// their fixed positions and the skipped slice is simply not written.
			MetricDirectorySchema strategySchema = strategy.getMetricDirectorySchema();
			valueOffset += strategySchema.size();
		}
		compositeEntry.setChildMetrics(compositeEntryChildMetrics);
		return compositeEntry;
	}

	@SuppressWarnings("lgtm:lambda-capture-escaping")
	private @NonNull Map<String, Map<IMetricRetrievalStrategy, MetricDirectoryEntry>> getMetricEntriesByPathAndStrategy(
			List<String> uniformPathPrefixes, HistoryAccessOption historyAccessOption) throws StorageException {
		Map<String, Map<IMetricRetrievalStrategy, MetricDirectoryEntry>> entryByUniformPathAndStrategy = new HashMap<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			List<MetricDirectoryEntry> entries = strategy.getMetricDirectoryEntries(uniformPathPrefixes,
					historyAccessOption);
			for (MetricDirectoryEntry entry : entries) {
				// If one strategy returns the same path twice, its later entry replaces the
				// earlier one.
				Map<IMetricRetrievalStrategy, MetricDirectoryEntry> strategyEntryMap = entryByUniformPathAndStrategy.computeIfAbsent(
						entry.getUniformPath(), key -> new HashMap<>());
				strategyEntryMap.put(strategy, entry);
			}
		}
		return entryByUniformPathAndStrategy;
	}

	private Object[] writeMetricsInto(Object[] compositeValues, @Nullable Object[] strategyValues,
			MetricDirectorySchema compositeSchema, int valueOffset) {
		// A missing array is sized to the whole composite schema; a shorter array is grown to that
		// size, with its existing values kept at the front.
		if (compositeValues == null) {
			compositeValues = new Object[compositeSchema.size()];
		} else if (compositeValues.length < compositeSchema.size()) {
			Object[] newCompositeValues = new Object[compositeSchema.size()];
			System.arraycopy(compositeValues, 0, newCompositeValues, 0, compositeValues.length);
			compositeValues = newCompositeValues;
		}
		// The strategy's whole array is copied starting at the offset; for example, an offset of 3
		// and two values fill indices 3 and 4.
		System.arraycopy(strategyValues, 0, compositeValues, valueOffset, strategyValues.length);
		return compositeValues;
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {

		// The TreeMap keeps timestamps in ascending order, which the carrying forward of values in
		// getMetricsForStrategyAndTimestamp relies on; the inner IdentityHashMap keys strategies
		// by object identity.
		NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy = new TreeMap<>();
		for (IMetricRetrievalStrategy strategy : strategies) {
			List<TrendEntry<Object[]>> trendEntries = strategy.extractMetricHistory(uniformPath, start, end);
			for (TrendEntry<Object[]> trendEntry : trendEntries) {
				long timestamp = trendEntry.timestamp();
				trendByTimestampAndStrategy.computeIfAbsent(timestamp, ignored -> new IdentityHashMap<>())
						.put(strategy, trendEntry.value());
			}
		}
		// The end commit's branch is used for any store lookups needed to fill a strategy's first
		// missing value.
		return mergeTrends(uniformPath, end.getBranchName(), trendByTimestampAndStrategy);
	}

	private List<TrendEntry<Object[]>> mergeTrends(UniformPath path, String branch,
			NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy)
			throws StorageException {
		List<TrendEntry<Object[]>> result = new ArrayList<>(trendByTimestampAndStrategy.size());
		for (long timestamp : trendByTimestampAndStrategy.keySet()) {
			TrendEntry<Object[]> trendEntry = getMergedTrendEntryForTimestamp(path, branch,
					trendByTimestampAndStrategy, timestamp);
			result.add(trendEntry);
		}
		return result;
	}

	private TrendEntry<Object[]> getMergedTrendEntryForTimestamp(UniformPath path, String branch,
			NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy, long timestamp)
			throws StorageException {
		TrendEntry<Object[]> trendEntry = null;
		for (IMetricRetrievalStrategy strategy : strategies) {
			Object[] metricsForStrategy = getMetricsForStrategyAndTimestamp(path, branch, trendByTimestampAndStrategy,
					timestamp, strategy);
			// The fold starts from null, so the first strategy's array becomes the entry as it is,
			// and later arrays are appended in strategy order.
			trendEntry = mergeTrends(trendEntry, new TrendEntry<Object[]>(timestamp, metricsForStrategy));
		}
		return trendEntry;
	}

	private static Object[] getMetricsForStrategyAndTimestamp(UniformPath path, String branch,
			NavigableMap<Long, Map<IMetricRetrievalStrategy, Object[]>> trendByTimestampAndStrategy, long timestamp,
			IMetricRetrievalStrategy strategy) throws StorageException {
		Map<IMetricRetrievalStrategy, Object[]> metricsPerStrategy = trendByTimestampAndStrategy.get(timestamp);
		Object[] metricsForStrategy = metricsPerStrategy.get(strategy);
		// This branch handles a strategy with no trend entry at this timestamp. Suppose A reports
		// at 10 and 30 and B reports at 20: B's value at 10 is looked up from the store at time
		// 10, A's value at 20 reuses A's value from 10, and B's value at 30 reuses B's value from
		// 20.
		if (metricsForStrategy == null) {
			Entry<Long, Map<IMetricRetrievalStrategy, Object[]>> lowerTrend = trendByTimestampAndStrategy.lowerEntry(
					timestamp);
			// Timestamps are processed in ascending order and every filled value is stored back
			// below, so the lower entry already holds a value for this strategy.
			if (lowerTrend != null) {
				metricsForStrategy = lowerTrend.getValue().get(strategy);
			} else {
				metricsForStrategy = strategy.getMetricDirectoryEntry(path,
						HistoryAccessOption.readTimestamp(branch, timestamp)).getValues();
			}
			// Storing the filled value lets the next timestamp carry it forward through
			// lowerEntry.
			metricsPerStrategy.put(strategy, metricsForStrategy);
		}
		return metricsForStrategy;
	}

	private static TrendEntry<Object[]> mergeTrends(TrendEntry<Object[]> one, TrendEntry<Object[]> two) {
		if (one == null) {
			return two;
		}
		if (two == null) {
			return one;
		}
		return new TrendEntry<>(one.timestamp(),
				MetricRetrievalStrategyUtils.concatArrays(one.value(), two.value()));
	}

	private <T> T mergeForEachStrategy(
			FunctionWithException<IMetricRetrievalStrategy, T, StorageException> retriever,
			BinaryOperator<T> merger)
			throws StorageException {
		// The merger receives null as its first argument for the first strategy, so it must handle
		// that; with no strategies the result stays null.
		T current = null;
		for (IMetricRetrievalStrategy strategy : strategies) {
			T next = retriever.apply(strategy);
			current = merger.apply(current, next);
		}
		return current;
	}

}
