package com.melnevo.index.external;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index of partitions used by external analysis engine
 */
@Index(name = "external-analysis-partitions", options = { EStorageOption.COMMIT_ISOLATED })
public class ExternalAnalysisPartitionIndex implements IProjectIndex, IRollbackableIndex {

	/** Separator between partition and branch in keys. */
	private static final String KEY_SEPARATOR = "#!#";

	// Keys look like prefix + partition + "#!#" + branch, e.g. "coverage:unit#!#main".
	private static final String COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX = "coverage:";

	private static final String ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX = "all:";

	/** the underlying delegate (index) */
	private final ValueIndex<Long> delegate;

	/** Constructor. */
	public ExternalAnalysisPartitionIndex(IStore store) {
		delegate = ValueIndex.forLong(store);
	}

	/** Returns all partitions across all upload types (test details, coverage etc.). */
	public List<String> getAllPartitions() throws StorageException {
		// Reuses the prefix-based lookup with the all-types prefix; the method name does not limit
		// it to coverage.
		return getCoveragePartitions(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
	}

	/** Returns the gathered coverage partitions of this index. */
	public List<String> getCoveragePartitions() throws StorageException {
		return getCoveragePartitions(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

	private List<String> getCoveragePartitions(String keyPrefix) throws StorageException {
		Set<String> partitions = new HashSet<>();

		List<String> keys = delegate.getKeysStartingWith(keyPrefix);
		for (String key : keys) {
			// Takes the text before the first separator, so a partition seen on several branches
			// appears once in the sorted result.
			partitions.add(StringUtils.stripPrefix(key, keyPrefix).split(KEY_SEPARATOR)[0]);
		}

		return CollectionUtils.sort(partitions);
	}

	/**
	 * Adds the given partition for the commit's branch, keeping the earliest
	 * timestamp seen for it.
	 */
	public void addPartition(String partition, CommitDescriptor commit, boolean hasCoverage) throws StorageException {
		// Every partition is recorded under the all-types prefix; the coverage prefix is added
		// only when the upload has coverage.
		storePartition(ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX, partition, commit);
		if (hasCoverage) {
			storePartition(COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX, partition, commit);
		}
	}

	private void storePartition(String keyPrefix, String partition, CommitDescriptor commit) throws StorageException {
		String key = makeKey(keyPrefix, partition, commit.getBranchName());
		setValueIfUnset(key, commit.getTimestamp());
	}

	private void setValueIfUnset(String key, long timestamp) throws StorageException {
		Long value = delegate.getValue(key);
		// Keeps the smallest timestamp: storing 200 then 100 leaves 100, storing 100 then 200
		// leaves 100.
		if (value == null || timestamp < value) {
			delegate.setValue(key, timestamp);
		}
	}

	/** Creates the key for the given prefix, partition and branch. */
	private static String makeKey(String keyPrefix, String partition, String branch) {
		return keyPrefix + partition + KEY_SEPARATOR + branch;
	}

	/**
	 * Validates that a partition name is valid, i.e. not empty and not
	 * containing "##".
	 *
	 * @see ExternalAnalysisResultIndex#PARTITION_SEPARATOR
	 */
	public static void validatePartitionName(String name) throws StorageException {
		// An empty name, or one containing "##", would make the result index key ambiguous, since
		// keys are partition + "##" + path.
		if (name.isEmpty()) {
			throw new StorageException("Partition name may not be empty.");
		}
		if (name.contains(ExternalAnalysisResultIndex.PARTITION_SEPARATOR)) {
			throw new StorageException(
					"Partition name may not contain '" + ExternalAnalysisResultIndex.PARTITION_SEPARATOR + "'.");
		}
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToCheckForDeletion = new ArrayList<>();
		// for all branches which are rolled back, check deletions
		for (String key : delegate.getAllKeys()) {
			// Index 1 after splitting is the branch; a branch containing "#!#" would be cut at
			// that point.
			String branch = removePrefix(key).split(KEY_SEPARATOR)[1];
			Long rollbackTimestamp = timestampByBranch.get(branch);
			if (rollbackTimestamp != null) {
				keysToCheckForDeletion.add(key);
			}
		}

		List<Long> values = delegate.getValues(keysToCheckForDeletion);

		List<String> keysToDelete = new ArrayList<>();
		// for all keys check the timestamps and remember for deletion if
		// appropriate
		for (int i = 0; i < keysToCheckForDeletion.size(); i++) {
			Long timestamp = values.get(i);
			String branch = removePrefix(keysToCheckForDeletion.get(i)).split(KEY_SEPARATOR)[1];
			// Entries whose earliest timestamp lies after the rollback time are removed; e.g.
			// rollback at 100 drops an entry at 150 but keeps one at 100.
			if (timestampByBranch.get(branch) < timestamp) {
				keysToDelete.add(keysToCheckForDeletion.get(i));
			}
		}

		delegate.removeValues(keysToDelete);
	}

	private static String removePrefix(String key) {
		String keyWithoutPrefix = StringUtils.stripPrefix(key, ALL_UPLOAD_TYPES_PARTITIONS_KEY_PREFIX);
		return StringUtils.stripPrefix(keyWithoutPrefix, COVERAGE_UPLOADS_PARTITIONS_KEY_PREFIX);
	}

}
