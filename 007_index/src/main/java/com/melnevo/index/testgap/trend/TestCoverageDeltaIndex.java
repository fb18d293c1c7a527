package com.melnevo.index.testgap.trend;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Keeps track of the partitions for which coverage was uploaded at a commit and supports rollbacks.
 *
 * Storage format: {@code commitTimestamp-branchAbbreviationIndex-partitionAbbreviationIndex -> dummy value byte[0]}
 */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME, options = {EStorageOption.ABBREVIATE_STRINGS,
		EStorageOption.COMMIT_ISOLATED}, valueClasses = {byte[].class})
public class TestCoverageDeltaIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	/** Technical name of the index. */
	public static final String INDEX_NAME = "test-delta";

	/** Content of marker value which indicates that the partition was tested. */
	private static final byte[] TESTED_MARKER_VALUE = new byte[0];

	/** Constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/**
	 * Constructs the key of a commit and the partition for which coverage was uploaded.
	 * @param abbreviator abbreviator used to abbreviate the strings for this key
	 * @param commit commit for which coverage was uploaded
	 * @param partition partition to which coverage was uploaded
	 */
	private static byte[] makeKey(StorageStringAbbreviator abbreviator, CommitDescriptor commit,
								  String partition) throws StorageException {
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		return ByteArrayUtils.concat(timestampBytes,
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(commit.getBranchName())),
				ByteArrayUtils.intToByteArray(abbreviator.abbreviate(partition)));
	}

	/**
	 * Collects the coverages uploaded in the given time range per commit and partition.
	 * @param beginTimestamp collect coverages saved after this or the same timestamp
	 * @param endTimestamp collect coverages saved before this timestamp
	 * @return the keys as set map: commit to partitions
	 */
	private SetMap<CommitDescriptor, String> collectEntriesInRange(long beginTimestamp, long endTimestamp)
			throws StorageException {
		SetMap<CommitDescriptor, String> partitionsByCommit = new SetMap<>();
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		byte[] endKey = ByteArrayUtils.longToByteArray(endTimestamp);
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		store.setAllowRangeQueries(true);
		List<byte[]> keys = new ArrayList<>();
		KeyCollectingCallback callback = new KeyCollectingCallback(keys);
		// The scan bounds are bare 8-byte timestamps, so every key whose timestamp lies in [begin,
		// end) is visited whatever its branch and partition suffix. Keys whose timestamp equals
		// endTimestamp still sort after endKey and are therefore excluded.
		store.scanKeys(beginKey, endKey, callback);
		Set<Integer> abbreviationIndexesToLookup = new HashSet<>();
		for (byte[] key : keys) {
			// All indexes are gathered first so the abbreviator resolves them in one batch, not
			// once per key.
			extractAbbreviationIndexesFromKey(key, abbreviationIndexesToLookup);
		}
		// Branch and partition indexes share one lookup map, so a string used both as a branch and
		// as a partition resolves to the same entry.
		Map<Integer, String> lookupMap = abbreviator.buildUnabbreviationMap(abbreviationIndexesToLookup);
		for (byte[] key : keys) {
			Pair<CommitDescriptor, String> decodedKey = decodeKey(lookupMap, key);
			String partition = decodedKey.getSecond();
			// Several partitions uploaded at one commit collapse under a single commit key;
			// duplicates disappear because the values are sets.
			partitionsByCommit.add(decodedKey.getFirst(), partition);
		}
		return partitionsByCommit;
	}

	/**
	 * Extracts the indexes of abbreviated strings from the key. Needed to perform batch unabbreviation of all strings
	 * in a key.
	 * @param key key to extract from
	 * @param indexesToLookup extracted indexes are added here
	 */
	private static void extractAbbreviationIndexesFromKey(byte[] key, Set<Integer> indexesToLookup) {
		// Key layout is 8 bytes of timestamp, 4 of branch index, then 4 of partition index, so the
		// branch starts at offset Long.BYTES (8) and the partition at 12.
		int branchIndex = ByteArrayUtils.getIntFromByteArray(key, Long.BYTES);
		int partitionIndex = ByteArrayUtils.getIntFromByteArray(key, Long.BYTES + Integer.BYTES);
		indexesToLookup.add(branchIndex);
		indexesToLookup.add(partitionIndex);
	}

	/**
	 * Decodes a key composed of commit (in form of commit timestamp and branch) and partition.
	 * @param abbrevationIndexToStringLookup mapping from abbreviation index to actual string
	 * @param key key of this index
	 */
	private static Pair<CommitDescriptor, String> decodeKey(Map<Integer, String> abbrevationIndexToStringLookup,
															byte[] key) {
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, 0);
		// Offsets 8 and 12 must match the layout written by makeKey.
		int branchIndex = ByteArrayUtils.getIntFromByteArray(key, 8);
		int partitionIndex = ByteArrayUtils.getIntFromByteArray(key, 12);
		return new Pair<>(
				new CommitDescriptor(abbrevationIndexToStringLookup.get(branchIndex),
						timestamp),
				abbrevationIndexToStringLookup.get(partitionIndex));
	}

	/** Adds a single commit with its tested partitions to this index. */
	public void addPartitionWithCoverage(CommitDescriptor commit, Set<String> partitions) throws StorageException {
		PairList<byte[], byte[]> keysValues = new PairList<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Sorting yields a deterministic key order for the batch put. An empty set still results
		// in a put with no pairs.
		for (String partition : CollectionUtils.sort(partitions)) {
			keysValues.add(makeKey(abbreviator, commit, partition), TESTED_MARKER_VALUE);
		}
		store.put(keysValues);
	}

	/** Removes all index entries for the given commit descriptor. */
	public void removeEntry(CommitDescriptor commit) throws StorageException {
		byte[] timestampBytes = ByteArrayUtils.longToByteArray(commit.getTimestamp());
		int abbreviatedBranch = store.getAbbreviator().abbreviate(commit.getBranchName());
		store.setAllowRangeQueries(true);
		// The prefix is timestamp plus branch and leaves out the partition, so every partition
		// stored for this commit is removed at once.
		store.removeByPrefix(ByteArrayUtils
				.concat(timestampBytes, ByteArrayUtils.intToByteArray(abbreviatedBranch)));
	}

	/** Returns the coverage upload time ranges for each partition. */
	public Map<String, CoverageUploadTimeRange> getCoverageUploadTimeRangesByPartition(long beginTimestamp,
																					   long endTimestamp,
																					   Collection<String> partitions)
			throws StorageException {
		// Every requested partition appears in the result, and a partition with no uploads keeps a
		// range that reports hasNoCoverageUpload.
		Map<String, CoverageUploadTimeRange> result = partitions.stream()
				.collect(Collectors.toMap(partitionName -> partitionName,
						partitionName -> new CoverageUploadTimeRange()));
		SetMap<CommitDescriptor, String> partitionsByCommit = collectEntriesInRange(beginTimestamp, endTimestamp);
		SetMap<String, CommitDescriptor> commitsByPartition = new SetMap<>();
		for (Map.Entry<CommitDescriptor, Set<String>> commitAndPartitionEntry : partitionsByCommit) {
			for (String partition : commitAndPartitionEntry.getValue()) {
				commitsByPartition.add(partition, commitAndPartitionEntry.getKey());
			}
		}
		for (Map.Entry<String, Set<CommitDescriptor>> entry : commitsByPartition) {
			CoverageUploadTimeRange summary = result.get(entry.getKey());
			// Partitions found in storage but not requested are skipped.
			if (summary == null) {
				continue;
			}
			for (CommitDescriptor commit : entry.getValue()) {
				summary.addCoverageUploadTimestamp(commit.getTimestamp());
			}
		}
		return result;
	}

	/** Returns the coverage upload time ranges seen in all partitions. */
	public CoverageUploadTimeRange getCoverageUploadTimeRangesForAllPartitions(long beginTimestamp, long endTimestamp)
			throws StorageException {
		SetMap<CommitDescriptor, String> partitionsByCommit = collectEntriesInRange(beginTimestamp, endTimestamp);
		CoverageUploadTimeRange result = new CoverageUploadTimeRange();
		// Each commit counts once, however many partitions it uploaded to.
		partitionsByCommit.getKeys().forEach(commit -> result.addCoverageUploadTimestamp(commit.getTimestamp()));
		return result;
	}

	/** @see IRollbackableIndex#performRollback(Map, UUID) */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		if (timestampByBranch.isEmpty()) {
			return;
		}
		// The scan starts at the earliest rollback timestamp among the branches, because keys are
		// ordered by timestamp first. Keys before that point cannot need deletion on any branch.
		long beginTimestamp = timestampByBranch.values().stream().min(Long::compare).get();
		byte[] beginKey = ByteArrayUtils.longToByteArray(beginTimestamp);
		// Keys are only collected during the scan and removed afterwards in one call, not deleted
		// while scanning. A concurrent queue is used because the callback may be invoked from
		// several threads.
		Queue<byte[]> keysToDelete = new ConcurrentLinkedQueue<>();
		StorageStringAbbreviator abbreviator = store.getAbbreviator();
		// Inverting the map lets each scanned key's branch index be mapped back to its name
		// without unabbreviating every key.
		Map<Integer, String> abbreviationToBranchMap = CollectionUtils.inverseMap(
				abbreviator.buildAbbreviationMap(timestampByBranch.keySet()));
		store.setAllowRangeQueries(true);
		// A null end key scans to the end of the index. Each key is then filtered per branch in
		// fillKeysToDelete.
		store.scanKeys(beginKey, null, (key, value) -> fillKeysToDelete(key, abbreviationToBranchMap,
				timestampByBranch, keysToDelete));
		store.remove(new ArrayList<>(keysToDelete));
	}

	/**
	 * Determines whether the given key shall be deleted. Key has to be deleted if the branch from its commit is known
	 * and the commit timestamp is larger than the given timestamp. The key is added to the given queue for later
	 * deletion (see {@link #performRollback(Map, UUID)}).
	 */
	private static void fillKeysToDelete(byte[] key, Map<Integer, String> branchByAbbreviation,
										 Map<String, Long> timestampByBranch, Queue<byte[]> keysToDelete) {
		int branchIndex = ByteArrayUtils.getIntFromByteArray(key, 8);
		String branch = branchByAbbreviation.get(branchIndex);
		// Keys on branches that are not part of the rollback are kept.
		if (branch == null) {
			return;
		}
		long timestamp = ByteArrayUtils.getLongFromByteArray(key, 0);
		// This is a strict comparison, so an entry exactly at the rollback timestamp is kept. For
		// example, with a branch timestamp of 100, a key at 100 stays and a key at 101 is deleted.
		boolean keyShallBeDeleted = timestampByBranch.get(branch) < timestamp;
		if (keyShallBeDeleted) {
			keysToDelete.add(key);
		}
	}

	/**
	 * Holds timestamps indicating the oldest and newest coverage upload.
	 */
	public static class CoverageUploadTimeRange {
		/**
		 * -1 is the sentinel for "no upload yet". A genuine timestamp of -1 would be
		 * indistinguishable from no upload.
		 */
		private long oldestUploadTimestamp = -1;
		private long newestUploadTimestamp = -1;

		public void addCoverageUploadTimestamp(long timestamp) {
			// The first timestamp added always becomes the oldest, because the -1 sentinel would
			// otherwise win every less-than comparison.
			if (oldestUploadTimestamp == -1 || timestamp < oldestUploadTimestamp) {
				oldestUploadTimestamp = timestamp;
			}
			// No sentinel check is needed here, since any timestamp of 0 or more exceeds -1.
			if (timestamp > newestUploadTimestamp) {
				newestUploadTimestamp = timestamp;
			}
		}

		public boolean hasNoCoverageUpload() {
			return oldestUploadTimestamp == -1;
		}

		public long getOldestUploadTimestamp() {
			return oldestUploadTimestamp;
		}

		public long getNewestUploadTimestamp() {
			return newestUploadTimestamp;
		}
	}
}
