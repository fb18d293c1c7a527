/*
 * Counts store operations and their total time for every store opened through a provider it
 * decorates. decorate wraps each opened store in a ProfilingStore, which times each delegate call
 * with System.nanoTime and passes the duration and counts to recordOperation. storeOpened and
 * recordOperation are hooks that subclasses override to keep more detail. The totals are atomics,
 * so stores used from several threads can record at the same time. Scans count keys and bytes
 * through a wrapping callback and record once the delegate scan returns.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemProviderBase;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Decorator of storage system providers counting the number of store operations and their total time over all stores
 * opened through the decorated providers.
 */
public class StorageProfiler implements IStorageSystemProviderDecorator {

	/** The number of store operations. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** The total time of the store operations in nanoseconds. */
	private final AtomicLong timeNanos = new AtomicLong();

	/** Returns the number of store operations. */
	public long getNumberOfCalls() {
		return numberOfCalls.get();
	}

	/** Returns the total time of the store operations in milliseconds. */
	public long getTimeMillis() {
		// Integer division truncates, so 2,500,000 ns give 2 ms.
		return timeNanos.get() / 1_000_000;
	}

	/** Returns a provider whose stores are profiled by this profiler. */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider mainStorageSystemProvider) {
		// Each store opened through the returned provider passes through wrapStore, so only stores
		// opened this way are profiled.
		return new DelegatingStorageSystemProviderBase(mainStorageSystemProvider) {
			@Override
			protected IStore wrapStore(IStore store, String storeName, String storageSystemName) {
				// The open hook runs once per opened store, before the wrapper is built.
				storeOpened(storageSystemName, storeName);
				// The id joins the names with a slash, so system "data" and store "index" give
				// "data/index".
				return new ProfilingStore(store, storageSystemName + "/" + storeName);
			}
		};
	}

	/** Called when a store is opened through a decorated provider. */
	protected void storeOpened(String storageSystemName, String storeName) {
		// only the detailed profiler counts store opens
	}

	/**
	 * Records one finished operation on the store with the given id ("storage system/store").
	 *
	 * @param keys
	 *            the number of keys written, removed or read.
	 */
	protected void recordOperation(String storeId, EStoreOperation operation, long durationNanos, long keys,
			long keyBytesRead, long valueBytesRead) {
		// Each operation counts once here however many keys it touched; the key and byte counts
		// are not used at this level and only reach overriding subclasses.
		numberOfCalls.incrementAndGet();
		timeNanos.addAndGet(durationNanos);
	}

	/** Store recording all its operations. */
	private class ProfilingStore extends DelegatingStore {

		/** The id of the store, "storage system/store". */
		private final String storeId;

		private ProfilingStore(IStore store, String storeId) {
			super(store);
			this.storeId = storeId;
		}

		private void record(EStoreOperation operation, long startNanos, long keys, long keyBytesRead,
				long valueBytesRead) {
			// The duration runs from the caller's start until now, so for scans it includes the
			// time spent in the downstream callbacks.
			recordOperation(storeId, operation, System.nanoTime() - startNanos, keys, keyBytesRead, valueBytesRead);
		}

		/** Callback counting the read keys and bytes. */
		private final class CountingCallback implements IKeyValueCallback {

			private final IKeyValueCallback callback;

			/**
			 * The counters are atomic, so the counts stay correct even if the delegate invokes the
			 * callback from several threads.
			 */
			private final AtomicLong keys = new AtomicLong();

			private final AtomicLong keyBytes = new AtomicLong();

			private final AtomicLong valueBytes = new AtomicLong();

			private CountingCallback(IKeyValueCallback callback) {
				this.callback = callback;
			}

			@Override
			public void callback(byte[] key, byte @Nullable [] value) {
				// Key-only scans pass null values, which add no value bytes.
				keys.incrementAndGet();
				keyBytes.addAndGet(key.length);
				if (value != null) {
					valueBytes.addAndGet(value.length);
				}
				callback.callback(key, value);
			}

			private void record(EStoreOperation operation, long startNanos) {
				// The counters are read once, after the delegate scan has returned.
				ProfilingStore.this.record(operation, startNanos, keys.get(), keyBytes.get(), valueBytes.get());
			}
		}

		@Override
		public byte @Nullable [] get(byte @NonNull [] key) throws StorageException {
			long start = System.nanoTime();
			byte[] value = super.get(key);
			// One key is counted whether or not a value was found; a missing value adds 0 bytes,
			// and key bytes stay 0 because the caller supplied the key.
			record(EStoreOperation.GET, start, 1, 0, value == null ? 0 : value.length);
			return value;
		}

		@Override
		public List<byte @Nullable []> get(List<byte @NonNull []> keys) throws StorageException {
			long start = System.nanoTime();
			List<byte @Nullable []> values = super.get(keys);
			long valueBytes = 0;
			for (byte[] value : values) {
				valueBytes += value == null ? 0 : value.length;
			}
			// The requested keys are counted, not the found ones: three keys with values of 10
			// bytes, none and 4 bytes record 3 keys and 14 value bytes.
			record(EStoreOperation.GET, start, keys.size(), 0, valueBytes);
			return values;
		}

		@Override
		public void put(byte @NonNull [] key, byte @NonNull [] value) throws StorageException {
			long start = System.nanoTime();
			super.put(key, value);
			// Writes record the number of keys but no bytes read.
			record(EStoreOperation.PUT, start, 1, 0, 0);
		}

		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> keysValues) throws StorageException {
			long start = System.nanoTime();
			super.put(keysValues);
			record(EStoreOperation.PUT, start, keysValues.size(), 0, 0);
		}

		@Override
		public void remove(byte @NonNull [] key) throws StorageException {
			long start = System.nanoTime();
			super.remove(key);
			record(EStoreOperation.REMOVE, start, 1, 0, 0);
		}

		@Override
		public void remove(List<byte @NonNull []> keys) throws StorageException {
			long start = System.nanoTime();
			super.remove(keys);
			record(EStoreOperation.REMOVE, start, keys.size(), 0, 0);
		}

		@Override
		public void removeByPrefix(byte @NonNull [] prefix) throws StorageException {
			long start = System.nanoTime();
			super.removeByPrefix(prefix);
			// The delegate does not report how many keys it removed, so 0 keys are recorded.
			record(EStoreOperation.REMOVE_BY_PREFIX, start, 0, 0, 0);
		}

		@Override
		public void scan(byte @NonNull [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();
			CountingCallback countingCallback = new CountingCallback(callback);
			// If the delegate throws, the exception passes through and nothing is recorded for
			// this scan.
			super.scan(beginKey, endKey, countingCallback);
			countingCallback.record(EStoreOperation.SCAN, start);
		}

		@Override
		public void scan(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			CountingCallback countingCallback = new CountingCallback(callback);
			super.scan(prefix, countingCallback);
			countingCallback.record(EStoreOperation.SCAN, start);
		}

		@Override
		public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			long start = System.nanoTime();
			// Each callback gets its own counting wrapper, so its counts stay separate until
			// recordAll sums them.
			List<CountingCallback> countingCallbacks = callbacks.stream().map(CountingCallback::new).toList();
			super.scan(prefixes, countingCallbacks);
			// All prefixes together are recorded as one operation.
			recordAll(EStoreOperation.SCAN, start, countingCallbacks);
		}

		@Override
		public void scanKeys(byte @Nullable [] beginKey, byte @Nullable [] endKey, IKeyValueCallback callback)
				throws StorageException {
			long start = System.nanoTime();
			CountingCallback countingCallback = new CountingCallback(callback);
			super.scanKeys(beginKey, endKey, countingCallback);
			countingCallback.record(EStoreOperation.SCAN_KEYS, start);
		}

		@Override
		public void scanKeys(byte @NonNull [] prefix, IKeyValueCallback callback) throws StorageException {
			long start = System.nanoTime();
			CountingCallback countingCallback = new CountingCallback(callback);
			super.scanKeys(prefix, countingCallback);
			countingCallback.record(EStoreOperation.SCAN_KEYS, start);
		}

		@Override
		public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			long start = System.nanoTime();
			List<CountingCallback> countingCallbacks = callbacks.stream().map(CountingCallback::new).toList();
			// The same per-callback wrapping is used for key-only scans, whose callbacks receive
			// no values.
			super.scanKeys(prefixes, countingCallbacks);
			recordAll(EStoreOperation.SCAN_KEYS, start, countingCallbacks);
		}

		private void recordAll(EStoreOperation operation, long startNanos, List<CountingCallback> callbacks) {
			// The counts of all wrappers are summed into a single record: callbacks that saw 2 and
			// 3 keys record 5 keys under one start time.
			long keys = 0;
			long keyBytes = 0;
			long valueBytes = 0;
			for (CountingCallback callback : callbacks) {
				keys += callback.keys.get();
				keyBytes += callback.keyBytes.get();
				valueBytes += callback.valueBytes.get();
			}
			record(operation, startNanos, keys, keyBytes, valueBytes);
		}
	}
}
