/*
 * Adapts one IMetricRetrievalStrategy to IMetricDataRetriever. String paths are converted with
 * UniformPathCompatibilityUtil before each strategy call, and null results become empty Optionals.
 * A metric value is found by locating the directory entry for the path and then reading the slot
 * that the strategy's schema assigns to the metric name.
 */
package com.melnevo.index.metrics.assessment.context;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;
import com.melnevo.core.metrics.schema.MetricDirectorySchema;
import com.melnevo.core.metrics.schema.MetricDirectorySchemaEntry;
import com.melnevo.index.resource.retrieval_strategy.IMetricRetrievalStrategy;

import java.util.Optional;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * A wrapper for an {@link IMetricRetrievalStrategy} offering functionality to retrieve metric data from the index.
 */
public class MetricDataRetriever implements IMetricDataRetriever {

	private final IMetricRetrievalStrategy indexMetricRetrievalStrategy;

	MetricDataRetriever(IMetricRetrievalStrategy indexMetricRetrievalStrategy) throws StorageException {
		this.indexMetricRetrievalStrategy = indexMetricRetrievalStrategy;
	}

	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(
			String metricName) throws StorageException {
		return Optional.ofNullable(indexMetricRetrievalStrategy.getMetricDirectorySchemaEntry(metricName));
	}

	@Override
	public Optional<MetricDirectoryEntry> getDirectoryEntry(
			String uniformPath, HistoryAccessOption historyAccessOption) throws StorageException {
		return Optional.ofNullable(indexMetricRetrievalStrategy.getMetricDirectoryEntry(
				UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption));
	}

	@Override
	public boolean hasDirectoryEntry(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// Overrides the default so that existence is asked of the strategy directly, without
		// fetching the whole entry.
		return indexMetricRetrievalStrategy
				.hasMetricDirectoryEntry(UniformPathCompatibilityUtil.convert(uniformPath), historyAccessOption);
	}

	@Override
	public Optional<Object> getMetricValue(String metricName, String uniformPathWithSubPath,
											HistoryAccessOption historyAccessOption) throws StorageException {
		// An invalid path yields empty instead of an exception, and so does a path that has no
		// entry under the history access option.
		if (!UniformPath.isValidPath(uniformPathWithSubPath)) {
			return Optional.empty();
		}

		Optional<MetricDirectoryEntry> directoryEntry = getDirectoryEntry(uniformPathWithSubPath, historyAccessOption);
		if (directoryEntry.isEmpty()) {
			return Optional.empty();
		}

		MetricDirectorySchema metricSchema = indexMetricRetrievalStrategy.getMetricDirectorySchema();
		int metricPositionIndex = metricSchema.getValuePosition(metricName);

		// A metric name the schema does not know is treated as a storage error, unlike a missing
		// entry or a null value, which both give empty.
		if (metricPositionIndex == -1) {
			throw new StorageException(metricName + " does not exist in the schema.");
		}

		// Reads the positional value without a null assertion, so an entry that holds no value for
		// this metric gives an empty Optional.
		return Optional.ofNullable(directoryEntry.get().getValueWithoutNullAssert(metricPositionIndex));
	}

	public IMetricRetrievalStrategy getMetricRetrievalStrategy() {
		return indexMetricRetrievalStrategy;
	}
}
