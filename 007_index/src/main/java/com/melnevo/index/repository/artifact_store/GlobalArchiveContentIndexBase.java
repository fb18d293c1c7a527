/*
 * Stores archive contents in a key-value store, keyed by a 64-bit xxHash of the bytes. Each
 * content has three entries: the bytes, a last-accessed timestamp and the size, each keyed by a
 * one-byte prefix followed by the hash. setContent writes all three entries in one put and returns
 * the hash. getContent reads by hash and refreshes the timestamp of every entry it finds, so reads
 * keep entries from being pruned. pruneIndex scans the timestamps, orders them oldest first and
 * removes all three keys of each entry until both the size limit and the age limit hold.
 */
package com.melnevo.index.repository.artifact_store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.jpountz.xxhash.XXHash64;
import net.jpountz.xxhash.XXHashFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** A global index that stores contents of archive files (such as .zip or .tar). */
public abstract class GlobalArchiveContentIndexBase extends IndexBase implements IGlobalIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The distinct prefixes keep the three key families apart, so a scan over prefix 2 sees only
	 * timestamps. getAllLastAccessedEntries strips exactly one byte, so each prefix must stay one
	 * byte long.
	 */
	private static final byte[] HASH_TO_CONTENT_KEY_PREFIX = { 1 };
	private static final byte[] HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX = { 2 };
	private static final byte[] HASH_TO_SIZE_KEY_PREFIX = { 3 };

	private static final XXHash64 FAST_HASHER = XXHashFactory.fastestInstance().hash64();

	protected GlobalArchiveContentIndexBase(IStore store) {
		super(store);
	}

	/** Returns hash of content */
	public byte[] setContent(byte[] content) throws StorageException {
		// The hash uses seed 0 and becomes the key suffix. Storing identical bytes again computes
		// the same hash, so it rewrites the same three keys and refreshes the timestamp.
		int contentLength = content.length;
		byte[] contentHash = ByteArrayUtils.longToByteArray(
				FAST_HASHER.hash(content, 0, contentLength, 0));
		byte[] contentKey = makeContentKey(contentHash);
		byte[] lastUpdatedTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());
		store.put(PairList
				.fromPairs(Pair.createPair(makeLastAccessedKey(contentHash), lastUpdatedTimestamp),
						Pair.createPair(contentKey, content), Pair.createPair(makeEntrySizeKey(contentHash),
								ByteArrayUtils.longToByteArray(content.length))));
		return contentHash;
	}

	/** Returns the content for the corresponding hash in the same order as provided by the input list. */
	public List<byte[] /* @Nullable */> getContent(List<byte[] /* @Nullable */> contentHashes)
			throws StorageException {
		// Remember the positions of null hashes to restore them in the result
		Set<Integer> nullEntryIndexes = new HashSet<>();
		for (int i = 0; i < contentHashes.size(); i++) {
			if (contentHashes.get(i) == null) {
				nullEntryIndexes.add(i);
			}
		}
		// The loop below pairs bytes.get(i) with nonNullContentHashes.get(i), so it relies on the
		// store answering in request order.
		List<byte[]> nonNullContentHashes = CollectionUtils.filterNullEntries(contentHashes);
		List<byte[]> bytes = store
				.get(CollectionUtils.map(nonNullContentHashes, GlobalArchiveContentIndexBase::makeContentKey));

		PairList<byte[], byte[]> lastAccessedUpdates = new PairList<>(nonNullContentHashes.size());
		byte[] updateTimestamp = ByteArrayUtils.longToByteArray(System.currentTimeMillis());
		for (int i = 0; i < nonNullContentHashes.size(); i++) {
			byte[] contentHash = nonNullContentHashes.get(i);
			// Only found content gets a new timestamp, so a lookup miss leaves no timestamp entry
			// without content for pruning to find.
			if (bytes.get(i) != null) {
				lastAccessedUpdates.add(makeLastAccessedKey(contentHash), updateTimestamp);
			}
		}
		store.put(lastAccessedUpdates);

		if (nullEntryIndexes.isEmpty()) {
			return bytes;
		}

		// reconstruction with null entries
		List<byte[] /* @Nullable */> returnValues = new ArrayList<>(contentHashes.size());
		// j moves through the compact results. Hashes [h1, null, h2] give bytes [c1, c2], which
		// are rebuilt as [c1, null, c2].
		int j = 0;
		for (int i = 0; i < contentHashes.size(); i++) {
			if (nullEntryIndexes.contains(i)) {
				returnValues.add(null);
			} else {
				returnValues.add(bytes.get(j++));
			}
		}
		return returnValues;
	}

	private static byte[] makeContentKey(byte[] hash) {
		return ByteArrayUtils.concat(HASH_TO_CONTENT_KEY_PREFIX, hash);
	}

	private static byte[] makeLastAccessedKey(byte[] contentHash) {
		return ByteArrayUtils.concat(HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX, contentHash);
	}

	private static byte[] makeEntrySizeKey(byte[] contentHash) {
		return ByteArrayUtils.concat(HASH_TO_SIZE_KEY_PREFIX, contentHash);
	}

	/** Returns mapping from revision key to last accessed timestamp for all entries. */
	private PairList<byte[], Long> getAllLastAccessedEntries() throws StorageException {
		PairList<byte[], Long> result = new PairList<>();
		// The callback adds to a shared list, and the code synchronizes that add so it holds even
		// if the scan invokes the callback from several threads.
		store.scan(HASH_TO_LAST_ACCESSED_TIMESTAMP_KEY_PREFIX, (key, value) -> {
			// Drops the one-byte prefix so the remaining key is the content hash, which can then
			// rebuild all three keys.
			byte[] resultKey = Arrays.copyOfRange(key, 1, key.length);
			long resultValue = ByteArrayUtils.byteArrayToLong(value);
			synchronized (result) {
				result.add(resultKey, resultValue);
			}
		});
		return result;
	}

	/**
	 * Prunes the least recently used entries until the index is no larger than {@code targetIndexSizeBytes} and no
	 * remaining entry was last accessed before {@code minimumTimestampToKeepEntry}.
	 */
	public void pruneIndex(long targetIndexSizeBytes, long minimumTimestampToKeepEntry) throws StorageException {
		PairList<byte[], Long> lastAccessedTimestampByRevisionKey = getAllLastAccessedEntries();
		// sort by oldest access first
		lastAccessedTimestampByRevisionKey.sort(Comparator.comparing(ImmutablePair::getSecond));
		List<byte[]> sizeKeysInOrder = CollectionUtils
				.map(lastAccessedTimestampByRevisionKey.extractFirstList(),
						GlobalArchiveContentIndexBase::makeEntrySizeKey);
		// Size keys are requested in the sorted order, so revisionSizes.get(i) matches the entry
		// at position i.
		List<byte[] /* @Nullable */> valuesAsByteArray = store.get(sizeKeysInOrder);
		List<@Nullable Long> revisionSizes = getRevisionSizes(lastAccessedTimestampByRevisionKey, valuesAsByteArray);
		long currentStoreSizeBytes = revisionSizes.stream().filter(Objects::nonNull).mapToLong(x -> x).sum();

		List<byte[]> keysToRemove = new ArrayList<>();
		for (int i = 0; i < lastAccessedTimestampByRevisionKey.size(); i++) {
			// Take a target of 100, a minimum timestamp of 50 and entries (ts 10, size 40), (ts
			// 60, size 30), (ts 70, size 50). The total is 120, so the first entry is removed,
			// leaving 80. The second entry has ts 60 >= 50 and 80 <= 100, so the loop stops. Later
			// entries are newer and the total only falls, so stopping early is sound.
			if (currentStoreSizeBytes <= targetIndexSizeBytes
					&& lastAccessedTimestampByRevisionKey.getSecond(i) >= minimumTimestampToKeepEntry) {
				break;
			}

			Long revisionSize = revisionSizes.get(i);
			// An entry with a missing size still gets removed, but it lowers the running total by
			// nothing.
			if (revisionSize != null) {
				currentStoreSizeBytes -= revisionSize;
			}

			byte[] contentHash = lastAccessedTimestampByRevisionKey.getFirst(i);
			keysToRemove.add(makeLastAccessedKey(contentHash));
			keysToRemove.add(makeEntrySizeKey(contentHash));
			keysToRemove.add(makeContentKey(contentHash));
		}

		// All keys of the pruned entries are removed in one call, after the loop.
		store.remove(keysToRemove);
	}

	private static @NonNull List<@Nullable Long> getRevisionSizes(
			PairList<byte[], Long> lastAccessedTimestampByRevisionKey,
			List<byte[] /* @Nullable */> valuesAsByteArray) {
		// A missing size entry is logged and recorded as null
		List<@Nullable Long> revisionSizes = new ArrayList<>();
		// Output positions match the sorted entries. This lets the error log name the hash and
		// timestamp of each missing size.
		for (int i = 0; i < valuesAsByteArray.size(); i++) {
			byte[] value = valuesAsByteArray.get(i);
			if (value != null) {
				revisionSizes.add(ByteArrayUtils.byteArrayToLong(value));
			} else {
				LOGGER.error(
						"Found null entry during pruning of global archive content index. Revision key: "
								+ ByteArrayUtils.hexDump(lastAccessedTimestampByRevisionKey.getFirst(i))
								+ ", last accessed timestamp: " + lastAccessedTimestampByRevisionKey.getSecond(i));
				revisionSizes.add(null);
			}
		}
		return revisionSizes;
	}
}
