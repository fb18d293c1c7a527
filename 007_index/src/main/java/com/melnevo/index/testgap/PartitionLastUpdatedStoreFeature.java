package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Manages a mapping from partition names to the last {@link CommitDescriptor} for which this partition was
 * completely updated.
 */
public class PartitionLastUpdatedStoreFeature {

	private final ConvenientStore store;

	/**
	 * Prepended to every key so this feature's entries stay apart from other data in the same
	 * store.
	 */
	private final byte[] prefix;

	/**
	 * Constructs the API. See {@link TestGapCodeCoverageStore}.
	 */
	public PartitionLastUpdatedStoreFeature(IStore store, byte[] prefix) {
		this.store = new ConvenientStore(store);
		this.prefix = prefix;
	}

	/**
	 * Sets the last updated time stamps of the given partitions.
	 *
	 * @param partitionsAndLastUpdatedCommit Pairs of partition names and the {@link CommitDescriptor} of the commit
	 *                                       the partition was last updated to.
	 */
	public void setPartitionsLastUpdated(
			PairList<String, CommitDescriptor> partitionsAndLastUpdatedCommit) throws StorageException {
		// Entries are collected first and written with one batched put rather than one write per
		// partition.
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		PairList<byte[], byte @NonNull[]> partitionAndLastUpdateEntryMap = new PairList<>();
		for (int i = 0; i < partitionsAndLastUpdatedCommit.size(); i++) {
			String partition = partitionsAndLastUpdatedCommit.getFirst(i);
			CommitDescriptor commit = partitionsAndLastUpdatedCommit.getSecond(i);
			partitionAndLastUpdateEntryMap.add(
					makePartitionUpdatedKey(abbreviator, partition), serializeCommitDescriptor(abbreviator, commit));
		}
		store.put(partitionAndLastUpdateEntryMap);
	}

	/**
	 * Retrieves the last update time stamps of the given partitions and returns them as Map from partition name to
	 * {@link CommitDescriptor} Partitions that were never updated will not be part of the Map.
	 */
	public Map<String, CommitDescriptor> getPartitionToLastUploadMap(Collection<String> partitions)
			throws StorageException {
		Map<String, CommitDescriptor> map = new HashMap<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Copied to a list so keys and returned values can be matched by position; store.get
		// returns values in key order.
		List<String> partitionsList = new ArrayList<>(partitions);
		List<byte @Nullable[]> bytes = store.get(CollectionUtils.mapWithException(partitionsList,
				partition -> makePartitionUpdatedKey(abbreviator, partition)));
		CollectionUtils.forEachWithException(partitionsList, bytes, (partition, value) -> {
			// A null value means the partition was never updated, so it is left out of the map.
			if (value != null) {
				map.put(partition, deserializeCommitDescriptor(abbreviator, value));
			}
		});
		return map;
	}

	/**
	 * Serializes a {@link CommitDescriptor} containing branch name and timestamp.
	 */
	private static byte @NonNull[] serializeCommitDescriptor(StorageStringAbbreviator abbreviator,
															 CommitDescriptor commit) throws StorageException {
		// The value is 12 bytes: the 4-byte branch id, then the 8-byte timestamp. This is the
		// reverse of the layout RawMethodLastTestedStoreFeature uses, so the two formats must not
		// be mixed.
		return ByteArrayUtils.concat(
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(commit.getBranchName())),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
	}

	/**
	 * Deserializes a {@link CommitDescriptor}.
	 */
	private static @NonNull CommitDescriptor deserializeCommitDescriptor(StorageStringAbbreviator abbreviator,
																		 byte[] data) throws StorageException {
		String branch = abbreviator.unabbreviate(ByteArrayUtils.getIntFromByteArray(data, 0));
		// Reads at offset 4 because the branch id fills the first four bytes.
		long timestamp = ByteArrayUtils.getLongFromByteArray(data, 4);
		return new CommitDescriptor(branch, timestamp);
	}

	/**
	 * Creates store key containing index prefix and partition id.
	 */
	private byte[] makePartitionUpdatedKey(StorageStringAbbreviator abbreviator, String partition)
			throws StorageException {
		// Key is prefix followed by the 4-byte partition id. Abbreviating the partition may add a
		// new id to the string pool.
		return ByteArrayUtils.concat(prefix,
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)));
	}

}
