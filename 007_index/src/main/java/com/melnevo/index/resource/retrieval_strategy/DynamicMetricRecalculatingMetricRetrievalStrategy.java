/*
 * Wraps another strategy and runs every dynamic metric computation declared in the schema over the
 * value arrays in place, after the delegate's entries or history have been fetched. Schema queries
 * pass straight to the delegate, so the schema used here is the delegate's. For entries, the
 * arrays include the top-level values and every child metric array. For history, each trend
 * entry's array is processed with the schema as of the end commit.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.analysis.configuration.IDynamicMetricComputation;
import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Adds the calculation of {@link IDynamicMetricComputation} to the delegating strategy. This way, the calculation of
 * dynamic metrics becomes available to a strategy without implementing it in their delegate.
 */
public class DynamicMetricRecalculatingMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	private final IMetricRetrievalStrategy delegate;

	public DynamicMetricRecalculatingMetricRetrievalStrategy(IMetricRetrievalStrategy delegate) {
		this.delegate = delegate;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return delegate.getMetricDirectorySchema(historyAccess);
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return delegate.getMetricDirectorySchema();
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		return delegate.getMetricDirectorySchemaEntry(metricName);
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MetricDirectoryEntry entry = delegate.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		// A missing entry is returned as null, without looking up the schema or running any
		// computation.
		if (entry == null) {
			return null;
		}
		MetricDirectorySchema schema = this.getMetricDirectorySchema(historyAccessOption);
		// Computations receive each array together with this schema, so the assertion checks that
		// the value array's length matches the schema size before any computation runs.
		CCSMAssert.isTrue(schema.size() == entry.getValues().length, "Schema and value must match.");
		recalculateDynamicMetrics(List.of(entry), schema);
		return entry;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		List<MetricDirectoryEntry> entries = delegate.getMetricDirectoryEntries(uniformPathPrefixes,
				historyAccessOption);
		MetricDirectorySchema schema = this.getMetricDirectorySchema(historyAccessOption);
		// Every entry is checked before any entry is recalculated.
		entries.forEach(e -> CCSMAssert.isTrue(e.getValues().length == schema.size(),
				"Schema and entry values must match."));
		recalculateDynamicMetrics(entries, schema);
		return entries;
	}

	private static void recalculateDynamicMetrics(Collection<MetricDirectoryEntry> entries,
			MetricDirectorySchema schema) {
		// The computation list is built once per call and then applied to each array of every
		// entry.
		Consumer<Object[]> recalculateDynamicMetrics = getDynamicMetricCalculator(schema);
		entries.stream().flatMap(DynamicMetricRecalculatingMetricRetrievalStrategy::getMetricsStream)
				.forEach(recalculateDynamicMetrics);
	}

	private static Stream<Object[]> getMetricsStream(MetricDirectoryEntry entry) {
		// Stream.ofNullable drops a null top-level values array, and every child metric array is
		// processed as well.
		return Stream.concat(Stream.ofNullable(entry.getValues()), entry.getChildMetricsMap().values().stream());
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException {
		List<TrendEntry<Object[]>> trendEntries = delegate.extractMetricHistory(uniformPath, start, end);
		// An empty history skips the schema lookup entirely.
		if (!trendEntries.isEmpty()) {
			// All trend entries are processed with the schema at the end commit, including entries
			// from earlier commits.
			MetricDirectorySchema schema = getMetricDirectorySchema(HistoryAccessOption.readCommit(end));
			Consumer<Object[]> dynamicMetricCalculator = getDynamicMetricCalculator(schema);
			for (TrendEntry<Object[]> trendEntry : trendEntries) {
				dynamicMetricCalculator.accept(trendEntry.value());
			}
		}
		return trendEntries;
	}

	private static Consumer<Object[]> getDynamicMetricCalculator(MetricDirectorySchema schema) {
		List<IDynamicMetricComputation> dynamicMetricComputations = new ArrayList<>();
		// Only schema entries that carry a dynamic metric computation contribute, and they are
		// kept in schema order.
		for (MetricDirectorySchemaEntry entry : schema.getAllEntries()) {
			entry.getDynamicMetricComputation().ifPresent(dynamicMetricComputations::add);
		}
		// Each computation is applied in that order to the same array and receives the full schema
		// with it.
		return metrics -> dynamicMetricComputations.forEach(computation -> computation.generateValue(metrics, schema));
	}

}
