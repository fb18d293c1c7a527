/*
 * Reports no metrics: both schema variants return MetricDirectorySchema.EMPTY, and every lookup
 * returns null or an empty list, so wherever its results are combined it adds no entries, schema
 * entries or history points.
 */
package com.melnevo.index.resource.retrieval_strategy;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.directory.TrendIndexBase.TrendEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;

import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric retrieval strategy that never returns an entry.
 */
public class ExecutionUnitMetricRetrievalStrategy implements IMetricRetrievalStrategy {

	@Override
	public MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException {
		return MetricDirectorySchema.EMPTY;
	}

	@Override
	public MetricDirectorySchema getMetricDirectorySchema() throws StorageException {
		return MetricDirectorySchema.EMPTY;
	}

	@Override
	public MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException {
		// No metric name is known here, so a caller that searches several strategies in turn moves
		// on to the next one.
		return null;
	}

	@Override
	public MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Null signals that no metrics exist for the path, so the default hasMetricDirectoryEntry
		// answers false for every path.
		return null;
	}

	@Override
	public List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException {
		// Returns an immutable empty list, whatever the prefixes are.
		return List.of();
	}

	@Override
	public List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) {
		// Unlike the other methods, this one declares no StorageException.
		return List.of();
	}
}
