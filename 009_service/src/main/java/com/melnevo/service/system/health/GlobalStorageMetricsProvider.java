package com.melnevo.service.system.health;

import java.util.Map;

import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;

/** Enables storage profiling. */
public class GlobalStorageMetricsProvider {

	/** Name of the system property that enables metrics collection. */
	private static final String GLOBAL_STORAGE_METRICS_PROPERTY = "com.melnevo.storage-metrics.enabled";

	/** Whether metrics are to be collected. */
	/* package */ static final boolean ENABLED = Boolean.getBoolean(GLOBAL_STORAGE_METRICS_PROPERTY);

	/** Profiler collecting the storage metrics. */
	private static final DetailedStorageProfiler profiler = new DetailedStorageProfiler(true);

	/**
	 * Checks whether metrics collection is enabled,
	 * and if it is then returns the given storage system provider wrapped with {@link DetailedStorageProfiler}.
	 * The metrics can be accessed with {@link #getOperationStatisticsByStore()} and {@link #getStoreOpenCounts()}.
	 * <p/>
	 * Otherwise the given provider is returned unchanged.
	 */
	public static IStorageSystemProvider installIfEnabled(IStorageSystemProvider storageSystemProvider) {
		// The flag is read once at class load, so changing the property at runtime has no effect.
		if (!ENABLED) {
			return storageSystemProvider;
		}
		// All decorated providers share one static profiler, so their statistics accumulate
		// together.
		return profiler.decorate(storageSystemProvider);
	}

	/**
	 * Returns collected statistics by store and operation.
	 */
	public static Map<String, Map<DetailedStorageProfiler.EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
		return profiler.getOperationStatisticsByStore();
	}

	/**
	 * Returns a map from store id to number of opens.
	 */
	public static Map<String, Integer> getStoreOpenCounts() {
		return profiler.getStoreOpenCounts();
	}

	/** Whether the global storage metrics are being collected. */
	public static boolean isEnabled() {
		return ENABLED;
	}

}
