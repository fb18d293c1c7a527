package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.PartitionIndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Adds partition management capabilities without driver level in-memory index support by caching the partitions in
 * memory.
 */
public class CachedPartitionsStoreFeature {

	/**
	 * Single store key holding the serialized list of all partitions.
	 */
	private static final String PARTITION_KEY = "__PARTITIONS__";

	/** We could replace this with a cache, but keeping it unbounded is reasonably not that much worse. */
	private final Set<String> cachedPartitions = Collections.synchronizedSet(new HashSet<>());

	private final ConvenientStore store;

	public CachedPartitionsStoreFeature(IStore store) {
		this.store = new ConvenientStore(store);
	}

	/**
	 * @see IPartitionIndex#getPartitions()
	 */
	public List<String> getPartitions() throws StorageException {
		// A non-empty cache counts as complete; partitions added to the store by other instances
		// after that are not seen.
		if (!cachedPartitions.isEmpty()) {
			return new ArrayList<>(cachedPartitions);
		}
		List<String> partitions = CollectionUtils.emptyIfNull(
				StorageUtils.deserializeStringList(store.getWithString(CachedPartitionsStoreFeature.PARTITION_KEY)));
		// An empty stored list leaves the cache empty, so each call reads the store again until a
		// partition exists.
		cachedPartitions.addAll(partitions);
		return partitions;
	}

	/**
	 * @see IPartitionIndex#addPartitions(Collection)
	 */
	public void addPartitions(Collection<String> partitions) throws StorageException {
		// Skips the store write when every partition is already cached, so repeated adds cost no
		// I/O.
		if (cachedPartitions.containsAll(partitions)) {
			return;
		}
		// Stores the union with the persisted partitions; caching that union also fills in
		// partitions not yet loaded.
		Set<String> mergedPartitions = PartitionIndexUtils.addStoredPartitions(store, partitions, PARTITION_KEY);
		cachedPartitions.addAll(mergedPartitions);
	}
}
