package org.solmerio.engine.persistence.store.profiler;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Storage profiler that also keeps {@link StoreOperationStatistics} per store and kind of operation, and optionally
 * counts how often each store is opened. Stores are identified as "storage system/store".
 */
public class DetailedStorageProfiler extends StorageProfiler {

	/** Whether store opens are counted. */
	private final boolean countStoreOpens;

	/** The statistics by store id and operation. */
	private final Map<String, Map<EStoreOperation, StoreOperationStatistics>> statisticsByStore = new ConcurrentHashMap<>();

	/** The number of opens by store id. */
	private final Map<String, AtomicInteger> openCountsByStore = new ConcurrentHashMap<>();

	/** Constructor. */
	public DetailedStorageProfiler(boolean countStoreOpens) {
		this.countStoreOpens = countStoreOpens;
	}

	/** The kinds of store operations. */
	public enum EStoreOperation {

		/** Reading values by key. */
		GET,

		/** Writing values. */
		PUT,

		/** Removing keys. */
		REMOVE,

		/** Removing all keys with a prefix. */
		REMOVE_BY_PREFIX,

		/** Reading keys and values of a range or prefix. */
		SCAN,

		/** Reading the keys of a range or prefix. */
		SCAN_KEYS
	}

	/** {@inheritDoc} */
	@Override
	protected void storeOpened(String storageSystemName, String storeName) {
		if (countStoreOpens) {
			openCountsByStore.computeIfAbsent(storageSystemName + "/" + storeName, id -> new AtomicInteger())
					.incrementAndGet();
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void recordOperation(String storeId, EStoreOperation operation, long durationNanos, long keys,
			long keyBytesRead, long valueBytesRead) {
		super.recordOperation(storeId, operation, durationNanos, keys, keyBytesRead, valueBytesRead);
		Map<EStoreOperation, StoreOperationStatistics> statistics = statisticsByStore.computeIfAbsent(storeId,
				id -> new ConcurrentHashMap<>());
		statistics.computeIfAbsent(operation, op -> new StoreOperationStatistics()).add(1, durationNanos / 1_000_000,
				keys, keyBytesRead, valueBytesRead);
	}

	/**
	 * Returns a snapshot of the statistics by store id ("storage system/store") and operation. The returned maps are
	 * modifiable copies.
	 */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
		Map<String, Map<EStoreOperation, StoreOperationStatistics>> result = new TreeMap<>();
		statisticsByStore.forEach((storeId, statistics) -> {
			Map<EStoreOperation, StoreOperationStatistics> copy = new EnumMap<>(EStoreOperation.class);
			statistics.forEach((operation, operationStatistics) -> copy.put(operation, operationStatistics.copy()));
			result.put(storeId, copy);
		});
		return result;
	}

	/** Returns the number of opens by store id ("storage system/store"); empty if opens are not counted. */
	public Map<String, Integer> getStoreOpenCounts() {
		Map<String, Integer> result = new TreeMap<>();
		openCountsByStore.forEach((storeId, count) -> result.put(storeId, count.get()));
		return result;
	}
}
