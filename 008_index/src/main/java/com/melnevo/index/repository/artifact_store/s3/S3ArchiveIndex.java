package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.EArtifactStoreScanType;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Archive index that keeps track of several things
 *
 * <ul>
 *   <li>a cached {@link ItemQueryResultData} from the last full scan,
 *   <li>cached {@link ItemQueryResultData} from subsequent incremental scans and a time-range scan,
 *   <li>a set of keys of items that should be scanned incrementally,
 *   <li>counts of how often keys have been missed,
 *   <li>and a flag whether a full scan is forced.
 * </ul>
 */
@Index(name = S3ArchiveIndex.PLACEHOLDER, options = EStorageOption.COMPRESSED, valueClasses = String.class)
public class S3ArchiveIndex extends ArchiveIndexBase {

	public static final String PLACEHOLDER = "s3-archive-content-placeholder";
	/**
	 * Read once at class load; a non-numeric system property makes class initialization fail.
	 */
	private static final int MAX_RETRY_COUNT = Integer.parseInt(System.getProperty(
			"com.melnevo.s3.max-download-retry-count", "3"));

	private static final String LAST_FULL_SCAN_CACHED_ITEMS_KEY = "###items###";
	/**
	 * Incremental keys have the form prefix + millis + "###", so they sort by timestamp only while
	 * the millisecond values have equal digit counts.
	 */
	private static final String INCREMENTAL_ITEMS_PREFIX = "###items-incremental:";
	/**
	 * Separate cache slot for time-range scan data, kept apart from the incremental scan entries stored under
	 * {@code INCREMENTAL_ITEMS_PREFIX}.
	 */
	private static final String INCREMENTAL_ITEMS_TIMERANGE_KEY = "###items-timerange###";

	/**
	 * Main constructor.
	 */
	public S3ArchiveIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates a proper index name based on given parameters.
	 */
	public static @NonNull String createIndexName(String connectionIdentifier) {
		return IProjectIndexWithDynamicName.createIndexName(connectionIdentifier, PLACEHOLDER);
	}

	@Override
	protected int getMaximumRetryCount() {
		return MAX_RETRY_COUNT;
	}

	/**
	 * Opens a given index.
	 */
	public static S3ArchiveIndex open(ProjectStorageSystem projectStorageSystem, String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openProjectIndex(S3ArchiveIndex.class, createIndexName(connectorIdentifier), null);
	}

	/**
	 * Acquires the {@link LockedIncrementalScanIndex} for the duration of the operation and releases it afterwards (even if the
	 * operation throws).
	 */
	public void runWithIncrementalScanLock(IncrementalScanOperation operation) throws StorageException {
		// The constructor takes the lock, so it is acquired before the try and released in finally
		// even if the operation throws.
		LockedIncrementalScanIndex lockedIndex = new LockedIncrementalScanIndex(scanStateStore);
		try {
			operation.run(lockedIndex);
		} finally {
			lockedIndex.unlock();
		}
	}

	/**
	 * Same as {@link #runWithIncrementalScanLock(IncrementalScanOperation)} but returns the computed value.
	 */
	public <T> T computeWithIncrementalScanLock(IncrementalScanComputation<T> computation) throws StorageException {
		LockedIncrementalScanIndex lockedIndex = new LockedIncrementalScanIndex(scanStateStore);
		try {
			return computation.compute(lockedIndex);
		} finally {
			lockedIndex.unlock();
		}
	}

	/**
	 * Forces the next run to perform a full scan, allowing cached results.
	 */
	@Override
	public void ensureFullScanOnNextRun() throws StorageException {
		runWithIncrementalScanLock(LockedIncrementalScanIndex::forceFullScanWithCacheAllowed);
	}

	/**
	 * Callback for incremental scan operations that execute in a critical section while holding the index lock.
	 */
	@FunctionalInterface
	public interface IncrementalScanOperation {
		void run(LockedIncrementalScanIndex scanIndex) throws StorageException;
	}

	/**
	 * Callback for incremental scan operations that execute in a critical section while holding the index lock and return a
	 * result.
	 */
	@FunctionalInterface
	public interface IncrementalScanComputation<T> {
		T compute(LockedIncrementalScanIndex scanIndex) throws StorageException;
	}

	/**
	 * Access to the incremental scan state that holds the incremental scan lock from construction until it is unlocked.
	 */
	public static class LockedIncrementalScanIndex implements IUtilityIndex {

		private static final String INCREMENTAL_SCAN_LOCK = "incremental-scan-lock";
		private static final String INCREMENTAL_SCAN_KEYS = "###incremental-scan-keys###";
		private static final String MISSED_ENTRIES_COUNT = "###missed-entries-count###";
		private static final String FORCE_FULL_SCAN = "###force-full-scan###";
		public static final byte[] FORCE_FULL_SCAN_VALUE = new byte[] { 1 };
		public static final byte[] NO_FULL_SCAN_REQUIRED_VALUE = new byte[] { 0 };

		private final ConvenientStore store;
		private final Lock lock;

		private LockedIncrementalScanIndex(ConvenientStore store) {
			this.store = store;
			// All instances share one named lock in the store, so only one holder may touch the
			// incremental scan state at a time.
			this.lock = store.obtainLock(INCREMENTAL_SCAN_LOCK);
			lock.lock();
		}

		/**
		 * Returns the store that the index operates on. Note that using this store bypasses all locking.
		 */
		public IStore getWrappedStore() {
			return store;
		}

		private void unlock() {
			lock.unlock();
		}

		/**
		 * Adds the set of keys for the next incremental scan to the list of already stored keys to scan.
		 */
		public void addKeysForIncrementalScan(Set<String> keysToScan) throws StorageException {
			// Read-modify-write of the stored key set; it relies on the lock held since
			// construction to avoid lost updates.
			Set<String> existingKeys = getKeysToScanIncrementallyWithoutLock();
			existingKeys.addAll(keysToScan);
			storeKeysToScanIncrementallyWithoutLock(existingKeys);
		}

		/**
		 * Removes the given set of already scanned keys from the list of items that should be scanned and removes them from the
		 * miss-counts.
		 */
		public void removeKeysToScanIncrementally(Set<String> processedKeys) throws StorageException {
			Set<String> storedKeys = getKeysToScanIncrementallyWithoutLock();
			storedKeys.removeAll(processedKeys);
			storeKeysToScanIncrementallyWithoutLock(storedKeys);

			// Processed keys are also dropped from the miss counters so a later miss starts
			// counting from zero.
			CounterSet<String> missedEntryCounts = getMissedEntryCounts();
			missedEntryCounts.removeAll(processedKeys);
			storeMissedEntryCountsWithoutLock(missedEntryCounts);
		}

		/**
		 * Returns the list of items that should be scanned incrementally.
		 */
		public Set<String> getKeysToScanIncrementally() throws StorageException {
			return getKeysToScanIncrementallyWithoutLock();
		}

		/**
		 * Increments the miss counts for the given set of keys and stores them.
		 */
		public void incrementAndStoreMissedCounts(Set<String> missedEntries) throws StorageException {
			CounterSet<String> countedMisses = getMissedEntryCounts();
			countedMisses.incAll(missedEntries);
			storeMissedEntryCountsWithoutLock(countedMisses);
		}

		/**
		 * Returns the miss counters, i.e. how often each key has been missed.
		 */
		public CounterSet<String> getMissedEntryCounts() throws StorageException {
			byte[] rawValue = store.getWithString(MISSED_ENTRIES_COUNT);
			if (rawValue == null) {
				return new CounterSet<>();
			}
			return StorageUtils.deserialize(rawValue);
		}

		private void storeKeysToScanIncrementallyWithoutLock(Set<String> keys) throws StorageException {
			store.putWithString(INCREMENTAL_SCAN_KEYS, StorageUtils.serialize(new ArrayList<>(keys)));
		}

		private Set<String> getKeysToScanIncrementallyWithoutLock() throws StorageException {
			// An absent entry deserializes to null and yields an empty set.
			List<String> keysToScan = StorageUtils.deserialize(store.getWithString(INCREMENTAL_SCAN_KEYS));
			if (keysToScan == null) {
				return new HashSet<>();
			}
			return new HashSet<>(keysToScan);
		}

		private void storeMissedEntryCountsWithoutLock(CounterSet<String> missedEntryCounts) throws StorageException {
			// An empty counter set deletes the entry instead of storing it; getMissedEntryCounts
			// maps the absent entry back to an empty set.
			if (missedEntryCounts.isEmpty()) {
				store.removeWithString(MISSED_ENTRIES_COUNT);
			} else {
				store.putWithString(MISSED_ENTRIES_COUNT, StorageUtils.serialize(missedEntryCounts));
			}
		}

		public boolean isForceFullScan() throws StorageException {
			byte[] result = store.getWithString(FORCE_FULL_SCAN);
			// A missing flag counts as forced, so a fresh index always starts with a full scan;
			// only the first byte is compared.
			return result == null || result[0] == FORCE_FULL_SCAN_VALUE[0];
		}

		/**
		 * Forces a full scan without using cached results.
		 */
		public void forceFullScanWithoutCache() throws StorageException {
			store.putWithString(FORCE_FULL_SCAN, FORCE_FULL_SCAN_VALUE);
			// Dropping this entry is what prevents the cached results from being reused.
			store.removeWithString("###last-full-scan###");
		}

		/**
		 * Forces a full scan but allows using cached results.
		 */
		public void forceFullScanWithCacheAllowed() throws StorageException {
			store.putWithString(FORCE_FULL_SCAN, FORCE_FULL_SCAN_VALUE);
		}

		/**
		 * Disables a previously forced full scan.
		 */
		public void disableForcedFullScan() throws StorageException {
			store.putWithString(FORCE_FULL_SCAN, NO_FULL_SCAN_REQUIRED_VALUE);
		}

	}

	/**
	 * Stores given {@link ItemQueryResultData}.
	 */
	public void storeItemQueryResultDataFullScan(ItemQueryResultData itemQueryResultData) throws StorageException {
		scanStateStore.putWithString(LAST_FULL_SCAN_CACHED_ITEMS_KEY, itemQueryResultData.toByteArray());
	}

	/**
	 * Stores the {@link ItemQueryResultData} for an incremental scan, keyed by its scan timestamp so each incremental scan is
	 * persisted separately.
	 */
	public void storeItemQueryResultDataIncrementalScan(ItemQueryResultData itemQueryResultData, long scanTimestampMillis)
			throws StorageException {
		// Nothing is written for an empty result, so an incremental scan without changes leaves no
		// key behind.
		if (itemQueryResultData.results.isEmpty()) {
			// empty results of incremental scans are not stored
			return;
		}
		String key = INCREMENTAL_ITEMS_PREFIX + scanTimestampMillis + "###";
		scanStateStore.putWithString(key, itemQueryResultData.toByteArray());
	}

	/**
	 * Stores the time-range scan result, replacing any previously stored one.
	 */
	public void replaceTimeRangePending(ItemQueryResultData timeRangeResult) throws StorageException {
		scanStateStore.putWithString(INCREMENTAL_ITEMS_TIMERANGE_KEY, timeRangeResult.toByteArray());
	}

	/**
	 * Removes the cached time-range items and the cached items of every incremental scan whose key sorts before the one for
	 * {@code lastFullScanMillis}.
	 */
	public void clearPendingUpTo(long lastFullScanMillis) throws StorageException {
		// The time-range data is dropped unconditionally, whatever the given timestamp.
		scanStateStore.removeWithString(INCREMENTAL_ITEMS_TIMERANGE_KEY);

		List<String> staleIncrementalKeys = new ArrayList<>();
		// The upper bound is prefix + millis without the trailing "###"; for example with 1000,
		// key "…:1000###" sorts after "…:1000" and survives, while "…:999###" is removed.
		scanStateStore.scanKeys(StringUtils.stringToBytes(INCREMENTAL_ITEMS_PREFIX),
				StringUtils.stringToBytes(INCREMENTAL_ITEMS_PREFIX + lastFullScanMillis),
				new StringKeyCollectingCallback(staleIncrementalKeys));
		if (!staleIncrementalKeys.isEmpty()) {
			scanStateStore.removeWithStrings(staleIncrementalKeys);
		}
	}

	/**
	 * Retrieves all {@link ItemQueryResultData} for incremental and full scans, merged, and chronologically sorted. Items are
	 * keyed by their full path, so later scan data (incremental over full, and within incrementals later-timestamped over
	 * earlier) overwrites earlier versions.
	 */
	public Optional<ItemQueryResultData> getItemQueryResultData() throws StorageException {
		ItemQueryResultData fullScanItems = ItemQueryResultData.fromByteArray(scanStateStore.getWithString(LAST_FULL_SCAN_CACHED_ITEMS_KEY));
		List<ItemQueryResultData> incrementalItems = readTimeRangeAndIncrementalItems();
		// Empty only when neither a full scan nor any incremental or time-range data is stored.
		if (fullScanItems == null && incrementalItems.isEmpty()) {
			return Optional.empty();
		}
		if (incrementalItems.isEmpty()) {
			// Here fullScanItems is non-null, because the first check returned when both were
			// missing.
			return Optional.of(fullScanItems);
		}
		return Optional.of(mergeFullScanWithIncrementalItems(fullScanItems, incrementalItems));
	}

	/**
	 * Reads the time-range cache and the incremental scan caches (in timestamp order, so they overwrite correctly when merged
	 * onto the full scan).
	 */
	private List<ItemQueryResultData> readTimeRangeAndIncrementalItems() throws StorageException {
		List<ItemQueryResultData> incrementalItems = new ArrayList<>();
		// Time-range data is placed first, so any incremental scan overrides it during the merge.
		readTimeRangeItemsCache().ifPresent(incrementalItems::add);
		incrementalItems.addAll(readIncrementalItemsCache());
		return incrementalItems;
	}

	private Optional<ItemQueryResultData> readTimeRangeItemsCache() throws StorageException {
		return Optional.ofNullable(
				ItemQueryResultData.fromByteArray(scanStateStore.getWithString(INCREMENTAL_ITEMS_TIMERANGE_KEY)));
	}

	/**
	 * Reads the incremental scan caches from the index, deserializing and sorting them by key.
	 */
	private List<ItemQueryResultData> readIncrementalItemsCache() throws StorageException {
		PairList<byte[], byte[]> rawIncrementalItems = new PairList<>();
		scanStateStore.scan(INCREMENTAL_ITEMS_PREFIX, new KeyValueCollectingCallback(rawIncrementalItems));
		return rawIncrementalItems.stream()
				.sorted(Comparator.comparing(batch -> StringUtils.bytesToString(batch.getFirst())))
				.map(batch -> ItemQueryResultData.fromByteArray(batch.getSecond()))
				.filter(Objects::nonNull)
				.toList();
	}

	/**
	 * Merges the full-scan items with the cached incremental items. Items are keyed by their full path, so later scan data
	 * (incremental over full, and within incrementals later-timestamped over earlier) overwrites earlier versions.
	 */
	private static ItemQueryResultData mergeFullScanWithIncrementalItems(@Nullable ItemQueryResultData fullScanItems, List<ItemQueryResultData> incrementalItems) {
		// Later entries win on equal full paths (merge function keeps the second), so list order
		// decides precedence: full scan, time range, then incrementals by key.
		Map<String, ArtifactStoreItemData> itemsByFullPath = Stream.concat(Stream.ofNullable(fullScanItems), incrementalItems.stream())
				.filter(Objects::nonNull)
				.flatMap(ItemQueryResultData::stream)
				.collect(Collectors.toMap(ArtifactStoreItemData::getFullPath, Function.identity(), (d, t) -> t, HashMap::new));
		// With no full scan stored, the merged result is labeled as an incremental scan.
		EArtifactStoreScanType scanType = Optional.ofNullable(fullScanItems)
				.map(ItemQueryResultData::getScanType)
				.orElse(EArtifactStoreScanType.INCREMENTAL_SCAN);
		return ItemQueryResultData.withResultsAndScanType(new ArrayList<>(itemsByFullPath.values()), scanType);
	}

}
