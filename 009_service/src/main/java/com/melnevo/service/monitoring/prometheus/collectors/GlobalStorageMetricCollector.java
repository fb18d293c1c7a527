/*
 * Exposes per-store storage profiling figures as Prometheus counters. Each store gets an open
 * count, and each operation type gets an operation count, affected keys, key bytes, value bytes
 * and duration. Durations are converted from milliseconds to seconds by dividing by 1000.0, so
 * 2500 ms becomes 2.5. The counters are registered in a static initializer when the class loads;
 * the constructor only stores the index layer. Callbacks fetch fresh statistics from the health
 * provider on every scrape. Store identifiers arrive as "storageSystem/store" strings and are
 * split into two labels, and the lowercased operation name becomes the third label.
 */
package com.melnevo.service.monitoring.prometheus.collectors;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.service.system.health.GlobalStorageMetricsProvider;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.model.snapshots.Unit;

import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

public class GlobalStorageMetricCollector extends IndexCallbackMetricsProviderBase {

	/**
	 * Label order shared by five counters; collectStorageMetricValue passes its label values in
	 * exactly this order.
	 */
	private static final String[] STORE_OPERATION_BASED_METRIC_LABELS = {"storage_system", "store", "operation"};

	private static void collectStorageMetricValue(
			CounterWithCallback.Callback cb,
			Function<StoreOperationStatistics, Double> valueAccessor
	) {
		Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>>
				operationStatisticsByStore =
				GlobalStorageMetricsProvider.getOperationStatisticsByStore();
		for (var entry : operationStatisticsByStore.entrySet()) {
			// Splitting with limit 2 keeps any later slashes inside the store name, so "sys/a/b"
			// yields storage system "sys" and store "a/b".
			String[] parts = entry.getKey().split("/", 2);
			String storageSystem = parts[0];
			String store = parts[1];
			for (var operationEntry : entry.getValue().entrySet()) {
				String operation = operationEntry.getKey().name().toLowerCase();
				// Each (store, operation) pair produces one sample, whose value the accessor
				// extracts from that pair's statistics.
				cb.call(valueAccessor.apply(operationEntry.getValue()),
						storageSystem, store, operation
				);
			}
		}
	}

	static {
		// Runs once per class load rather than once per instance, so creating more collectors adds
		// no further registrations.
		CounterWithCallback.builder()
				.name("store_open")
				.help("Number of opening operations for a store.")
				.labelNames("storage_system", "store")
				.callback(cb -> {
					TwoDimHashMap<String, String, Double> storeOpenCountsByStorageSystemAndStore = buildStoreOpenCountsMetrics();
					collectMetricValueByTwoDimHashmap(cb, storeOpenCountsByStorageSystemAndStore);
				})
				.register();

		// Read/Write
		CounterWithCallback.builder()
				.name("store_operation")
				.help("Number of storage operations")
				.labelNames(STORE_OPERATION_BASED_METRIC_LABELS)
				.callback(cb -> collectStorageMetricValue(cb, stats -> (double) stats.getNumberOfOperations()))
				.register();

		// Keys
		CounterWithCallback.builder()
				.name("store_operation_key")
				.help("Number of overall affected keys in storage operations")
				.labelNames(STORE_OPERATION_BASED_METRIC_LABELS)
				.callback(cb -> collectStorageMetricValue(cb, stats -> (double) stats.getKeysInOperation()))
				.register();

		CounterWithCallback.builder()
				.name("store_operation_key_bytes")
				.help("Number of overall bytes in keys")
				.labelNames(STORE_OPERATION_BASED_METRIC_LABELS)
				.unit(Unit.BYTES)
				.callback(cb -> collectStorageMetricValue(cb, stats -> (double) stats.getKeyBytesRead()))
				.register();

		// Values
		CounterWithCallback.builder()
				.name("store_operation_value_bytes")
				.help("Number of overall bytes in values")
				.labelNames(STORE_OPERATION_BASED_METRIC_LABELS)
				.unit(Unit.BYTES)
				.callback(cb -> collectStorageMetricValue(cb, stats -> (double) stats.getValueBytesRead()))
				.register();

		// Duration
		CounterWithCallback.builder()
				.name("store_operation_duration_seconds")
				.help("Number of seconds of storage operations")
				.labelNames(STORE_OPERATION_BASED_METRIC_LABELS)
				.unit(Unit.SECONDS)
				.callback(cb -> collectStorageMetricValue(cb, stats -> stats.getOperationDurationMs() / 1000.0))
				.register();
	}

	/**
	 * The counters already exist from the static block; constructing the class forces it to load
	 * and keeps the index layer for the base class.
	 */
	public GlobalStorageMetricCollector(IndexLayer indexLayer) {
		super(indexLayer);
	}

	/** Groups the store open counts by storage system and store. */
	private static TwoDimHashMap<String, String, Double> buildStoreOpenCountsMetrics() {
		TwoDimHashMap<String, String, Double> values = new TwoDimHashMap<>();
		for (Map.Entry<String, Integer> entry : GlobalStorageMetricsProvider.getStoreOpenCounts().entrySet()) {
			// Uses the same split as the operation metrics, so a key "sys/store" with 4 opens
			// becomes the entry (sys, store) = 4.0.
			String[] parts = entry.getKey().split("/", 2);
			values.putValue(parts[0], parts[1], (double) entry.getValue());
		}
		return values;
	}

}
