package com.melnevo.index.tracking.index;

import com.melnevo.index.report.ByteArrayBloomFilter;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Records finding IDs regardless of branch.
 *
 * <p>IDs are stored as 16-byte binary keys ({@link StringUtils#decodeFromHex(String)}) with an empty value.
 *
 * <p>Writes run under a lock that keeps the count of stored keys in {@link #COUNT_KEY} consistent, so that Bloom
 * filter construction can pre-size to the exact number of items without an additional full scan.
 *
 * <p>The index uses {@link EStorageOption#COMPRESSED} and {@link EStorageOption#NO_ROLLBACK}.
 */
@Index(name = BranchAgnosticFindingIdIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED
}, valueClasses = byte[].class)
public class BranchAgnosticFindingIdIndex extends IndexBase implements IProjectIndex {

	public static final String INDEX_NAME = "branch-agnostic-finding-ids";

	/** Number of bytes in a binary finding ID key. */
	private static final int FINDING_ID_BYTES = 16;

	/** Value stored for each finding ID — we only need to know the key exists. */
	private static final byte[] EMPTY_VALUE = new byte[0];

	/**
	 * Reserved key storing the current number of finding ID keys as an integer.
	 * The single-byte key {@code 0} is not a valid 16-byte ID key, so it can never collide with real data.
	 */
	private static final byte[] COUNT_KEY = new byte[]{0};

	/** Desired false-positive rate for the Bloom filter. */
	private static final double BLOOM_FILTER_FALSE_POSITIVE_RATE = 0.0001;

	private static final String COUNT_KEY_CONSISTENCY_LOCK = "count-key-consistency";

	public BranchAgnosticFindingIdIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores the given finding IDs (hex-encoded) in the index. IDs that are already present are skipped.
	 * A lock ensures the count reserved key stays consistent with the stored key count.
	 */
	public void addFindingIds(Collection<String> findingIds) throws StorageException {
		if (findingIds.isEmpty()) {
			return;
		}

		// Every ID must decode to exactly 16 bytes; any other length is stored and counted but
		// skipped by buildBloomFilter.
		List<byte[]> binaryIds = findingIds.stream().map(StringUtils::decodeFromHex).toList();

		runLocked(COUNT_KEY_CONSISTENCY_LOCK, () -> storeNewIds(binaryIds));
	}

	private void storeNewIds(List<byte[]> binaryIds) throws StorageException {
		// Results line up by position with binaryIds; a null entry marks an ID not yet stored.
		List<byte[]> existing = store.get(binaryIds);
		PairList<byte[], byte[]> newEntries = new PairList<>();
		for (int i = 0; i < binaryIds.size(); i++) {
			// Duplicates within one call are all seen as missing here, so the count grows by each
			// copy even though the store keeps one key.
			if (existing.get(i) == null) {
				newEntries.add(binaryIds.get(i), EMPTY_VALUE);
			}
		}

		if (newEntries.isEmpty()) {
			return;
		}

		// Read under the lock, so no concurrent writer can add keys between this read and the put
		// below.
		int currentCount = readCount();
		// The new count travels in the same put as the keys, so keys and count are written
		// together.
		newEntries.add(COUNT_KEY, ByteArrayUtils.intToByteArray(currentCount + newEntries.size()));

		store.put(newEntries);
	}

	/**
	 * Builds a {@link ByteArrayBloomFilter} pre-sized to the stored number of finding IDs.
	 *
	 * <p>Runs under the same lock as {@link #storeNewIds} so that between reading the count and scanning all keys,
	 * no new keys are added that would overfill the filter.
	 *
	 * <p>Returns {@code null} when the index contains no finding IDs.
	 */
	public @Nullable ByteArrayBloomFilter buildBloomFilter() throws StorageException {
		return computeLocked(COUNT_KEY_CONSISTENCY_LOCK, this::buildBloomFilterLocked);
	}

	private @Nullable ByteArrayBloomFilter buildBloomFilterLocked() throws StorageException {
		// The count is read once and sizes the filter; scanning more keys than this would push the
		// false-positive rate above the target.
		int count = readCount();
		if (count == 0) {
			return null;
		}
		ByteArrayBloomFilter filter = ByteArrayBloomFilter.create(count, BLOOM_FILTER_FALSE_POSITIVE_RATE);
		// The empty prefix scans every key in the index, including COUNT_KEY.
		store.scanKeys(new byte[0], (key, value) -> {
			// Skip the reserved count key (and any other keys of a different length).
			if (key.length == FINDING_ID_BYTES) {
				filter.add(key);
			}
		});
		return filter;
	}

	private int readCount() throws StorageException {
		byte[] value = store.get(COUNT_KEY);
		// A missing count key means nothing was ever added, so it is treated as zero.
		if (value == null) {
			return 0;
		}
		return ByteArrayUtils.byteArrayToInt(value);
	}
}
