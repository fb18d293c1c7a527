package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.KeyValueCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Stores the timestamp where a method was last tested and accesses it using a set of partitions and a file/method
 * path pair.
 * <p>
 * The store layout will result in sorted keys based on its encoding. The keys of this store are of
 * the following format:
 * <pre>
 * [ int(partitionId) . int(uniformPathId) . int(regionStart) . int(regionEnd) ]</pre>
 * For this purpose, we encode/map several strings to integer ids using a
 * {@link org.solmerio.engine.persistence.store.util.StorageStringAbbreviator} in this store.
 * <p>
 * The values look as follows: <pre>byte[8]        byte[4]
 * [ long(timestamp) . int(branchNameId) ]</pre>
 */
public class RawMethodLastTestedStoreFeature {

	private final ConvenientStore store;

	/**
	 * Constructs the api. See {@link TestGapCodeCoverageStore}.
	 */
	public RawMethodLastTestedStoreFeature(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/**
	 * Removes all keys with the given path in the partitions provided.
	 */
	public void removeByUniformPath(List<String> partitions, List<String> uniformPaths) throws StorageException {
		// Returning early avoids enabling range queries when there is nothing to remove.
		if (uniformPaths.isEmpty()) {
			return;
		}
		// Duplicate paths are dropped so each prefix is removed only once.
		Set<String> deletedUniformPaths = new HashSet<>(uniformPaths);
		List<byte[]> keyPrefixes = new ArrayList<>();
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		for (String uniformPath : deletedUniformPaths) {
			for (String partition : partitions) {
				// The prefix is 8 bytes, partition id then path id, and matches every region
				// stored under that pair.
				keyPrefixes.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}

		// prefix removal requires range queries to be enabled
		store.setAllowRangeQueries(true);
		for (byte[] keyPrefix : keyPrefixes) {
			store.removeByPrefix(keyPrefix);
		}
	}

	/**
	 * Creates a byte array that represents the prefix of a range of keys, which can be used for operations that include
	 * scans, such as querying and deletion.
	 */
	private static byte[] createKeyPrefix(StorageStringAbbreviator stringPool, String partition, String uniformPath)
			throws StorageException {
		return ByteArrayUtils.concat(ByteArrayUtils.intToByteArray(stringPool.abbreviate(partition)),
				ByteArrayUtils.intToByteArray(stringPool.abbreviate(uniformPath)));
	}

	/**
	 * Sets the last tested commit {@link CommitDescriptor} of each of the given list of
	 * {@link MethodLastTestedIndex.AccessKey}s.
	 */
	public void setLastTestedTimestamps(
			PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> keysAndTimestamps,
			Function<Long, Long> timestampTransformer) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		Map<String, Integer> abbreviationMap = buildStringAbbreviationMap(stringPool, keysAndTimestamps.getFirstList());
		// The value is the 8-byte timestamp, after timestampTransformer, followed by the 4-byte
		// branch id. Any later write with the same key overwrites it.
		store.put(keysAndTimestamps.mapFirst(key -> makeStorageKey(key, abbreviationMap)).mapSecond(
				commit -> ByteArrayUtils.concat(
						ByteArrayUtils.longToByteArray(timestampTransformer.apply(commit.getTimestamp())),
						ByteArrayUtils.intToByteArray(stringPool.abbreviate(commit.getBranchName())))));

	}

	/**
	 * Returns the last tested {@link CommitDescriptor} of an element in a file-path.
	 * <p>
	 * This method is only used for testing purposes.
	 */
	@TestOnly
	CommitDescriptor getRawLastTestCommitForTesting(String partition, String uniformPath, OffsetBasedRegion region)
			throws StorageException {
		// Builds ids only for these two strings, which is all createKey needs from the map.
		Map<String, Integer> abbreviationMap = store.getAbbreviator().buildAbbreviationMap(Set.of(partition,
				uniformPath));
		byte[] bytes = store.get(createKey(abbreviationMap, partition, uniformPath, region));
		if (bytes == null) {
			return null;
		}
		return byteArrayToCommitDescriptor(bytes);
	}

	/**
	 * Returns all entries for a combination of path and partitions.
	 */
	@VisibleForTesting
	public PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getTestInfosForPartitionsAndExactPath(List<String> partitions,
																											 String uniformPath)
			throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		List<byte[]> keys = CollectionUtils.mapWithException(partitions,
				partition -> createKeyPrefix(stringPool, partition, uniformPath));
		return this.getEntriesStartingWith(keys);
	}

	/**
	 * Each prefix is scanned separately, so prefixes that overlap can return the same entry twice.
	 */
	private PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getEntriesStartingWith(List<byte[]> prefixes)
			throws StorageException {
		// scan()-queries require range-queries to be enabled
		store.setAllowRangeQueries(true);
		PairList<byte[], byte[]> entries = new PairList<>();
		store.scan(prefixes, new KeyValueCollectingCallback(entries));
		return deserializeEntries(entries.getFirstList(), entries.getSecondList());
	}

	/**
	 * Returns all entries for a list of partitions and a list of uniform paths.
	 */
	@VisibleForTesting
	public PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getTestInfosForPartitionsAndExactPaths(
			List<String> partitions, List<String> uniformPaths) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		// Presized to the number of combinations; for 2 partitions and 3 paths that is 6 prefixes.
		List<byte[]> keys = new ArrayList<>(partitions.size() * uniformPaths.size());
		for (String uniformPath : uniformPaths) {
			for (String partition : partitions) {
				keys.add(createKeyPrefix(stringPool, partition, uniformPath));
			}
		}
		return this.getEntriesStartingWith(keys);
	}

	/**
	 * Converts a byte array to a {@link CommitDescriptor}, assuming that the first 8 bytes represent the timestamp and
	 * the following 4 bytes the abbreviated id of the branch name. This is the counterpart of
	 * {@link #setLastTestedTimestamps}.
	 */
	private CommitDescriptor byteArrayToCommitDescriptor(byte[] bytes)
			throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		long timestamp = ByteArrayUtils.getLongFromByteArray(bytes, 0);
		// Offset 8 because the 8-byte timestamp comes first.
		String branchName = stringPool.unabbreviate(ByteArrayUtils.getIntFromByteArray(bytes, 8));
		return new CommitDescriptor(branchName, timestamp);
	}

	/**
	 * Converts a byte array to a {@link CommitDescriptor}, using a previously built unabbreviation map.
	 */
	private CommitDescriptor byteArrayToCommitDescriptor(byte[] bytes,
														 Map<Integer, String> unabbreviationMap) {
		long timestamp = ByteArrayUtils.getLongFromByteArray(bytes, 0);
		String branchName = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(bytes, 8));
		return new CommitDescriptor(branchName, timestamp);
	}

	/**
	 * Retrieves {@link MethodLastTestedIndex.AccessKey}s and {@link CommitDescriptor}s associated with the specified
	 * partitions and methodLocations.
	 *
	 * @param partitions      All partitions.
	 * @param methodLocations All {@link MethodLocation}s
	 * @return pairs of each {@link MethodLastTestedIndex.AccessKey} and the associated {@link CommitDescriptor}.
	 */
	public PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getTestInfosForMethodLocationsInPartitions(
			Collection<String> partitions, Collection<MethodLocation> methodLocations) throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		Map<String, Integer> abbreviationMap = buildStringAbbreviationMap(stringPool, partitions, methodLocations);
		List<byte[]> associatedKeys = new ArrayList<>();
		for (String partition : partitions) {
			for (MethodLocation location : methodLocations) {
				// Builds the full cross product, so every partition is looked up for every
				// location. Entries that do not exist come back with a null value.
				associatedKeys.add(createKey(abbreviationMap, partition, location.getUniformPath(), location
						.getRegion()));
			}
		}
		return getAssociatedMethodTestInfosForKeys(associatedKeys);
	}

	private Map<String, Integer> buildStringAbbreviationMap(StorageStringAbbreviator stringPool,
															Collection<String> partitions,
															Collection<MethodLocation> methodLocations)
			throws StorageException {
		// A single map covers every partition and path, so createKey never has to look up the pool
		// one string at a time.
		return stringPool
				.buildAbbreviationMap(CollectionUtils.unionSet(partitions, CollectionUtils.map(methodLocations,
						MethodLocation::getUniformPath)));
	}

	private Map<String, Integer> buildStringAbbreviationMap(StorageStringAbbreviator stringPool,
															Collection<MethodLastTestedIndex.AccessKey> keys)
			throws StorageException {
		Set<String> strings = new HashSet<>();
		for (MethodLastTestedIndex.AccessKey key : keys) {
			strings.add(key.partition);
			strings.add(key.uniformPath);
		}
		return stringPool.buildAbbreviationMap(strings);
	}

	/**
	 * Creates a unique key summarizing all arguments in one byte array.
	 */
	private static byte @NonNull[] createKey(Map<String, Integer> abbreviationMap, String partition, String uniformPath,
											 OffsetBasedRegion region) {
		// Gives a 16-byte key in the order partition, path, start, end. Keys for one partition and
		// path therefore share an 8-byte prefix, which the prefix scans rely on. If a string is
		// missing from the map, unboxing its id throws.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviationMap.get(partition)),
				ByteArrayUtils.intToByteArray(abbreviationMap.get(uniformPath)),
				ByteArrayUtils.intToByteArray(region.getStart()),
				ByteArrayUtils.intToByteArray(region.getEnd()));
	}

	/**
	 * Retrieves {@link MethodLastTestedIndex.AccessKey}s and {@link CommitDescriptor}s associated with the
	 * specified partitions and methodLocations. Compared to
	 * {@link #getTestInfosForMethodLocationsInPartitions(Collection, Collection)} this method takes a SetMap which
	 * maps each partition to its filtered subset of MethodLocations which it needs a value for.
	 *
	 * @param methodLocationsByPartition Each partition a set of {@link MethodLocation}s it needs values for.
	 * @return pairs of each {@link MethodLastTestedIndex.AccessKey} and the associated {@link CommitDescriptor}.
	 */
	public PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getTestInfosForMethodLocationsInPartitions(
			SetMap<String, MethodLocation> methodLocationsByPartition)
			throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();
		Map<String, Integer> abbreviationMap = buildStringAbbreviationMap(stringPool,
				methodLocationsByPartition.getKeys(), methodLocationsByPartition.getValues());
		List<byte[]> associatedKeys = new ArrayList<>();
		for (Map.Entry<String, Set<MethodLocation>> entry : methodLocationsByPartition.entrySet()) {
			String partition = entry.getKey();
			for (MethodLocation location : entry.getValue()) {
				associatedKeys.add(createKey(abbreviationMap, partition, location.getUniformPath(), location
						.getRegion()));
			}
		}
		return getAssociatedMethodTestInfosForKeys(associatedKeys);
	}

	/**
	 * Retrieves method-level test tracking results for the given list of keys.
	 */
	private PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> getAssociatedMethodTestInfosForKeys(
			List<byte[]> associatedMethodTestInfoKeys) throws StorageException {
		List<byte[]> values = store.get(associatedMethodTestInfoKeys);
		return deserializeEntries(associatedMethodTestInfoKeys, values);
	}

	/**
	 * Creates a storage key based on an access key under consideration of the specified string replacements for
	 * dictionary utilization.
	 *
	 * @param key             The access key to store
	 * @param abbreviationMap The replacement dictionary for filenames and similar
	 */
	private byte[] makeStorageKey(MethodLastTestedIndex.AccessKey key, Map<String, Integer> abbreviationMap) {
		return createKey(abbreviationMap, key.partition, key.uniformPath, key.region);
	}

	/**
	 * Decodes the given key so it's parts can be used to create a test information.
	 *
	 * @param unabbreviationMap A prepared unabbreviation map that looks up substituted integers with the corresponding
	 *                          strings.
	 * @param key               The key to decode.
	 * @return Test information object with respect to the key data.
	 */
	private static MethodLastTestedIndex.AccessKey fromStorageKey(Map<Integer, String> unabbreviationMap, byte[] key) {
		// Offsets 0, 4, 8 and 12 follow the field order written by createKey.
		String partition = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(key, 0));
		String uniformPath = unabbreviationMap.get(ByteArrayUtils.getIntFromByteArray(key, 4));
		OffsetBasedRegion region = new OffsetBasedRegion(ByteArrayUtils.getIntFromByteArray(key, 8),
				ByteArrayUtils.getIntFromByteArray(key, 12));
		return new MethodLastTestedIndex.AccessKey(partition, uniformPath, region);
	}

	/**
	 * keys and values must be parallel lists of equal length. A null value becomes a null
	 * CommitDescriptor in the result, while the key is still decoded.
	 */
	private PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> deserializeEntries(List<byte[]> keys,
																						   List<byte[]> values)
			throws StorageException {
		StorageStringAbbreviator stringPool = store.getAbbreviator();

		// Calculate unabbreviation map for unabbreviation and create needed keys
		Set<Integer> stringIds = new HashSet<>();
		// The first pass gathers every id so the pool is asked once for all strings rather than
		// once per entry.
		for (int i = 0; i < keys.size(); i++) {
			CommitDescriptor value;
			if (values.get(i) == null) {
				value = null;
			} else {
				int branchNameId = ByteArrayUtils.getIntFromByteArray(values.get(i), 8);
				stringIds.add(branchNameId);
			}
			stringIds.add(ByteArrayUtils.getIntFromByteArray(keys.get(i), 0));
			stringIds.add(ByteArrayUtils.getIntFromByteArray(keys.get(i), 4));
		}
		Map<Integer, String> unabbreviationMap = stringPool.buildUnabbreviationMap(stringIds);

		// Deserialize entries to test information objects and insert them into the resulting map
		PairList<MethodLastTestedIndex.AccessKey, CommitDescriptor> result = new PairList<>();
		for (int i = 0; i < keys.size(); i++) {
			CommitDescriptor value;
			if (values.get(i) == null) {
				value = null;
			} else {
				value = byteArrayToCommitDescriptor(values.get(i), unabbreviationMap);
			}
			result.add(fromStorageKey(unabbreviationMap, keys.get(i)), value);
		}

		return result;
	}

}
