/*
 * Wraps another strategy and reshapes what it returns. Schema requests return the delegate's
 * schema passed through updateSchema. Entry and trend requests fetch the delegate's data together
 * with the delegate's original schema, get one updater for that schema, and apply it to every
 * value array, including each child array. Subclasses must keep updateSchema and the updater
 * consistent, so that updated arrays match the updated schema's column layout.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for strategies that change the schema (e.g. by withholding entries) and therefore need to adapt metric
 * values accordingly.
 */
abstract class SchemaChangingRetrievalStrategyBase implements IMetricRetrievalStrategy {

	/**
	 * Source of all data and of the original schema; this class never reads an index itself.
	 */
	private final IMetricRetrievalStrategy delegate;

	protected SchemaChangingRetrievalStrategyBase(IMetricRetrievalStrategy delegate) {
		this.delegate = delegate;
	}

	/**
	 * Returns the schema to be used. May return the original but then also
	 * {@link #getMetricsUpdaterForSchema(MetricDirectorySchema)} needs to return a function that does nothing.
	 */
	protected abstract MetricDirectorySchema updateSchema(MetricDirectorySchema schema);

	/**
	 * Returns a metric updater for data in the given schema.
	 *
	 * @param schema in which the returned updater will be used. This may be the original as well as the new schema.
	 * @return It is guaranteed that the returned updater is the same instance for both originalSchema and updatedSchema.
	 */
	protected abstract UnaryOperator<Object[]> getMetricsUpdaterForSchema(MetricDirectorySchema schema);

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return updateSchema(delegate.getMetricDirectorySchema(historyAccess));
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return updateSchema(delegate.getMetricDirectorySchema());
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// The lookup uses the updated schema, so a name that updateSchema removed is not found
		// here even if the delegate has it.
		return getMetricDirectorySchema().getEntry(metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry metricDirectoryEntry = delegate.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// A missing entry is passed through as null without calling the updater.
		if (metricDirectoryEntry == null) {
			return null;
		}

		// The updater is chosen for the delegate's original schema at the same history option,
		// because the returned values are still laid out in that schema.
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(historyAccessOption);
		// The one-element list reuses the list path; get(0) is safe because mapping keeps the
		// size.
		return updateMetricDirectoryEntries(List.of(metricDirectoryEntry), schema).get(0);
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = delegate.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption);
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(historyAccessOption);
		return updateMetricDirectoryEntries(entries, schema);
	}

	private List<MetricDirectoryEntry> updateMetricDirectoryEntries(Collection<MetricDirectoryEntry> originalEntries,
			MetricDirectorySchema originalSchema) {
		// One updater is built per call and shared by all entries and their child arrays.
		UnaryOperator<Object[]> metricsUpdater = getMetricsUpdaterForSchema(originalSchema);
		return originalEntries.stream().map(directoryEntry -> updateMetrics(directoryEntry, metricsUpdater))
				.collect(CollectionUtils.toArrayList());
	}

	private static MetricDirectoryEntry updateMetrics(MetricDirectoryEntry originalEntry,
			UnaryOperator<Object[]> metricsUpdater) {
		// A new entry is built instead of modifying the delegate's entry object, and each child
		// array is transformed with the same updater as the top-level values.
		MetricDirectoryEntry updatedEntry = new MetricDirectoryEntry(originalEntry.getUniformPath(),
				metricsUpdater.apply(originalEntry.getValues()));
		originalEntry.getChildMetricsMap()
				.forEach((uniformPath, values) -> updatedEntry.setChildMetrics(uniformPath,
						metricsUpdater.apply(values)));
		return updatedEntry;
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		List<TrendEntry<Object[]>> trendEntries = delegate.extractMetricHistory(uniformPath, start, end);
		// All trend points are updated with the schema read at the end commit, so older points in
		// the range are treated as laid out in that schema too.
		MetricDirectorySchema schema = delegate.getMetricDirectorySchema(HistoryAccessOption.readCommit(end));
		return updateMetricTrendEntries(trendEntries, schema);
	}

	private List<TrendEntry<Object[]>> updateMetricTrendEntries(Collection<TrendEntry<Object[]>> trendEntries,
			MetricDirectorySchema schema) {
		UnaryOperator<Object[]> metricsUpdater = getMetricsUpdaterForSchema(schema);
		return trendEntries.stream().map(trendEntry -> updateMetrics(trendEntry, metricsUpdater))
				.collect(CollectionUtils.toArrayList());
	}

	private static TrendEntry<Object[]> updateMetrics(TrendEntry<Object[]> trendEntry,
			UnaryOperator<Object[]> metricsUpdater) {
		// The timestamp is kept; only the value array is transformed.
		return new TrendEntry<>(trendEntry.timestamp(), metricsUpdater.apply(trendEntry.value()));
	}
}
