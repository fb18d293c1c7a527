package org.solmerio.engine.persistence.index;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Keeps the list of the partitions of a partitioned index in its store, as serialized list of strings under a single
 * key. By default the key is the 4-byte abbreviation of {@link #PARTITION_LIST_KEY} (for stores with abbreviated
 * keys); indexes with string keys store the list under {@link #PARTITION_LIST_KEY} itself or a key of their own.
 */
public class PartitionIndexUtils {

	/** Pseudo key (or path) under which the partition list is stored. */
	public static final String PARTITION_LIST_KEY = "#-#partition-list#-#";

	/**
	 * Prefix of the pseudo keys under which, per partition, the uniform paths whose values were merged in from other
	 * branches are stored (the partition follows the prefix).
	 */
	public static final String MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX = "#-#merged-from-other-branches#-#";

	private PartitionIndexUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Adds the partitions to the partition list stored under the abbreviated {@link #PARTITION_LIST_KEY} of the store
	 * (which must abbreviate strings). Returns all stored partitions afterwards.
	 */
	public static Set<String> addStoredPartitions(ConvenientStore store, Collection<String> partitions)
			throws StorageException {
		return addStoredPartitions(store, partitions, getAbbreviatedPartitionListKey(store));
	}

	/** Adds the partitions to the partition list stored under the given string key. Returns all stored partitions. */
	public static Set<String> addStoredPartitions(ConvenientStore store, Collection<String> partitions, String key)
			throws StorageException {
		return addStoredPartitions(store, partitions, StringUtils.stringToBytes(key));
	}

	/**
	 * Returns the partitions stored under the abbreviated {@link #PARTITION_LIST_KEY} of the store (which must
	 * abbreviate strings).
	 */
	public static List<String> getStoredPartitions(ConvenientStore store) throws StorageException {
		return getStoredPartitions(store, getAbbreviatedPartitionListKey(store));
	}

	/** Returns the partitions stored under the given string key. */
	public static List<String> getStoredPartitions(ConvenientStore store, String key) throws StorageException {
		return getStoredPartitions(store, StringUtils.stringToBytes(key));
	}

	/**
	 * Adds the partitions to the list stored under the key, under the store lock named {@link #PARTITION_LIST_KEY} so
	 * concurrent additions are not lost. Writes only if a partition is new.
	 */
	private static Set<String> addStoredPartitions(ConvenientStore store, Collection<String> partitions, byte[] key)
			throws StorageException {
		Set<String> storedPartitions = new LinkedHashSet<>();
		store.performWithLock(() -> {
			storedPartitions.addAll(getStoredPartitions(store, key));
			if (storedPartitions.addAll(partitions)) {
				store.put(key, StorageUtils.serialize(new ArrayList<>(storedPartitions)));
			}
		}, PARTITION_LIST_KEY);
		return storedPartitions;
	}

	/**
	 * Records the partitions and paths as holding values merged in from other branches, under the store lock named
	 * {@link #MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX}.
	 */
	public static void addMergedFromOtherBranches(ConvenientStore store, Collection<PartitionAndPath> partitionAndPaths)
			throws StorageException {
		ListMap<String, String> pathsByPartition = new ListMap<>();
		for (PartitionAndPath partitionAndPath : partitionAndPaths) {
			pathsByPartition.add(partitionAndPath.getPartition(), partitionAndPath.getUniformPath());
		}
		store.performWithLock(() -> {
			for (String partition : pathsByPartition.getKeys()) {
				byte[] key = getMergedFromOtherBranchesKey(partition);
				Set<String> paths = new LinkedHashSet<>(getStoredPartitions(store, key));
				if (paths.addAll(pathsByPartition.getCollection(partition))) {
					store.put(key, StorageUtils.serialize(new ArrayList<>(paths)));
				}
			}
		}, MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX);
	}

	/**
	 * Returns the partitions and paths recorded with {@link #addMergedFromOtherBranches(ConvenientStore, Collection)}
	 * for the given partitions and removes these records.
	 */
	public static List<PartitionAndPath> removeMergedFromOtherBranches(ConvenientStore store,
			Collection<String> partitions) throws StorageException {
		List<PartitionAndPath> result = new ArrayList<>();
		store.performWithLock(() -> {
			List<byte[]> keys = new ArrayList<>();
			for (String partition : partitions) {
				byte[] key = getMergedFromOtherBranchesKey(partition);
				for (String uniformPath : getStoredPartitions(store, key)) {
					result.add(new PartitionAndPath(partition, uniformPath));
				}
				keys.add(key);
			}
			store.remove(keys);
		}, MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX);
		return result;
	}

	private static byte[] getMergedFromOtherBranchesKey(String partition) {
		return StringUtils.stringToBytes(MERGED_FROM_OTHER_BRANCHES_KEY_PREFIX + partition);
	}

	/** Reads a serialized list of strings (partitions or paths) stored under the key. */
	private static List<String> getStoredPartitions(ConvenientStore store, byte[] key) throws StorageException {
		return CollectionUtils.emptyIfNull(StorageUtils.deserializeStringList(store.get(key)));
	}

	private static byte[] getAbbreviatedPartitionListKey(ConvenientStore store) throws StorageException {
		return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(PARTITION_LIST_KEY));
	}
}
