package com.melnevo.index.project;

import java.util.List;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index for storing description of metrics imported through an import table.
 */
public abstract class ExternalMetricsDescriptionIndexBase extends IndexBase implements IGlobalIndex {

	/** Constructor */
	public ExternalMetricsDescriptionIndexBase(IStore store) {
		super(store);
	}

	/** Returns all metrics stored in this index. */
	public List<MetricSchemaChangeEntry> getAllMetrics() throws StorageException {
		ResultListCallback<MetricSchemaChangeEntry> callback = new ResultListCallback<>();
		// An empty prefix scans every key, so every value in this store has to deserialize as a
		// MetricSchemaChangeEntry.
		store.scan(new byte[0], callback);
		return callback.getResultOrThrowException();
	}

	/** Returns the metric with the given name. */
	public MetricSchemaChangeEntry getMetric(String metricId) throws StorageException {
		return StorageUtils.deserialize(store.getWithString(metricId));
	}

	/** Stores the given metrics. */
	public void putMetrics(List<MetricSchemaChangeEntry> metrics) throws StorageException {
		PairList<String, byte[]> keysValues = new PairList<>();
		for (MetricSchemaChangeEntry metric : metrics) {
			// The metric ID is used directly as the key, with no prefix. Storing a metric with an
			// existing ID replaces the earlier one.
			keysValues.add(metric.getMetricId(), StorageUtils.serialize(metric));
		}
		store.putWithStrings(keysValues);
	}

	/** Removes the given metric. */
	public void removeMetric(String metricName) throws StorageException {
		// Takes the same string that putMetrics used as the key, which is the metric ID.
		store.removeWithString(metricName);
	}

}
