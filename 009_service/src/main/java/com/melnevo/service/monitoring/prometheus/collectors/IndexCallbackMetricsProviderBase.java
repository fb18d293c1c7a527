/*
 * Base for collectors that keep the index layer for use in their callbacks. Two static helpers are
 * shared: one flattens a two-level map into labeled counter samples, and the other runs a
 * storage-reading supplier and logs a StorageException instead of passing it on.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.function.SupplierWithException;

/** Helper functions for the counters providing detailed metrics from their index. */
public abstract class IndexCallbackMetricsProviderBase {

	protected final IndexLayer indexLayer;

	private static final Logger LOGGER = LogManager.getLogger();

	public IndexCallbackMetricsProviderBase(IndexLayer indexLayer) {
		this.indexLayer = indexLayer;
	}

	protected static void collectMetricValueByTwoDimHashmap(
			CounterWithCallback.Callback cb, TwoDimHashMap<String, String, Double> values
	) {
		// The first key becomes the first label value and the second key the second, so the
		// counter must declare its label names in that order.
		for (String firstKey : values.getFirstKeys()) {
			for (Map.Entry<String, Double> valueBySecondKey : values.getSecondMap(firstKey).entrySet()) {
				cb.call(valueBySecondKey.getValue(), firstKey, valueBySecondKey.getKey());
			}
		}
	}

	protected static void wrapInStorageExceptionLogger(
			GaugeWithCallback.Callback callback,
			SupplierWithException<Double, StorageException> throwingAccessor
	) {
		try {
			// If the supplier throws, no value is reported, so the metric is missing from that
			// scrape rather than shown as zero.
			callback.call(throwingAccessor.get());
		} catch (StorageException e) {
			LOGGER.error("Could not retrieve metrics.", e);
		}
	}

}
