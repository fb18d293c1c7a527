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
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Interface for objects that can retrieve a {@link MetricDirectoryEntry} for a specific combination of commit and
 * base path.
 * <p>
 * Not all implementations will retrieve metrics from one and the same data sources, so it's possible that multiple of
 * these strategies need to be combined to retrieve the full set of metrics for a tree.
 *
 * @see MetricRetrievalStrategyUtils
 */
public interface IMetricRetrievalStrategy {

	/**
	 * Returns the schema corresponding to all metrics returned.
	 */
	MetricDirectorySchema getMetricDirectorySchema(HistoryAccessOption historyAccess) throws StorageException;

	/**
	 * Same as {@link #getMetricDirectorySchema(HistoryAccessOption)} but without commit/branch context. The returned
	 * instance will have all metrics up to the latest commit included. In contrast, the result of
	 * {@link #getMetricDirectorySchema(HistoryAccessOption)} might contain metrics that didn't exist at the specified
	 * time.
	 */
	MetricDirectorySchema getMetricDirectorySchema() throws StorageException;

	/**
	 * Returns the schema entry corresponding to the metrics with the given name.
	 */
	MetricDirectorySchemaEntry getMetricDirectorySchemaEntry(String metricName) throws StorageException;

	/**
	 * Extracts the {@link MetricDirectoryEntry} for the given path and history access option, or <code>null</code> in
	 * case no metrics exist for the path.
	 */
	MetricDirectoryEntry getMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException;

	/**
	 * Like {@link #getMetricDirectoryEntry(UniformPath, HistoryAccessOption)}, but just checks the existence of
	 * metrics for a given path. Override if you can do this in a more efficient way than getting the
	 * {@link MetricDirectoryEntry}.
	 */
	default boolean hasMetricDirectoryEntry(UniformPath uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		// The default loads the full entry only to test it for null.
		return getMetricDirectoryEntry(uniformPath, historyAccessOption) != null;
	}

	/**
	 * Returns the {@link MetricDirectoryEntry}s which are a uniform path extension of one of the
	 * {@code uniformPathPrefixes}, based on the given {@code historyAccessOption}.
	 */
	List<MetricDirectoryEntry> getMetricDirectoryEntries(List<String> uniformPathPrefixes,
			HistoryAccessOption historyAccessOption) throws StorageException;

	/**
	 * Extracts the history of the {@link MetricDirectoryEntry} for the given path in the given commit range.
	 *
	 * @param uniformPath The uniform path for which to query the metric history
	 * @param start       First commit to search
	 * @param end         Last commit to search, also refers to branch for HistoryAccessor
	 */
	List<TrendEntry<Object[]>> extractMetricHistory(UniformPath uniformPath, CommitDescriptor start,
			CommitDescriptor end) throws StorageException;

	/**
	 * The returned retriever keeps the given history access option for every path it is asked
	 * about.
	 */
	default IMetricDirectoryEntryRetriever getMetricDirectoryEntryRetriever(HistoryAccessOption historyAccessOption) throws StorageException {
		return path -> getMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(path), historyAccessOption);
	}
}
