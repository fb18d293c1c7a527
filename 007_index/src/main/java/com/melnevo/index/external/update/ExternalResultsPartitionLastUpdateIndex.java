/*
 * Stores, per partition name, the commit of the latest upload that updated that partition,
 * together with the wall-clock time of that index write. The data lives in a branched value index
 * of serializable records keyed by the partition string. Setters stamp entries with the current
 * time, and getters expose the commits, either for given partitions or for all of them.
 * getPartitionsUpdatedWithCommit is the only getter that returns the write timestamps.
 */
package com.melnevo.index.external.update;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Dedicated index to store when external results were last updated
 */
@Index(name = ExternalResultsPartitionLastUpdateIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ExternalResultsPartitionLastUpdateIndex implements IProjectIndex {

	public static final String INDEX_NAME = "external-results-partition-last-update";

	private final ValueIndex<PartitionUpdateEntry> delegate;

	public ExternalResultsPartitionLastUpdateIndex(IStore store) {
		this.delegate = ValueIndex.forSerializable(store);
	}

	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap() throws StorageException {
		// Drops the write timestamps and keeps only partition to commit.
		return delegate.getAllEntries().mapSecond(entry -> entry.latestUploadCommit).toMap();
	}

	public Map<String, CommitDescriptor> getPartitionToLastUpdateMap(List<String> partitions)
			throws StorageException {
		Map<String, PartitionUpdateEntry> partitionToLastUpdateEntryMap = delegate.getValuesByKeys(partitions);

		// Keys are kept as they are; only the values are reduced to their commit.
		return CollectionUtils.map(
				partitionToLastUpdateEntryMap,
				key -> key,
				PartitionUpdateEntry::latestUploadCommit
		);
	}

	public PairList<String, Long> getPartitionsUpdatedWithCommit(CommitDescriptor commit) throws StorageException {
		// Scans every entry, so the cost grows with the number of partitions; a partition matches
		// only if its latest upload commit equals the given one.
		PairList<String, PartitionUpdateEntry> partitionsUpdatedWithCommit = delegate.getAllEntries()
				.filter((key, value) -> commit.equals(value.latestUploadCommit));

		return partitionsUpdatedWithCommit.mapSecond(entry -> entry.latestIndexWriteTimestamp);

	}

	public void setPartitionsLastUpdated(PairList<String, CommitDescriptor> partitionsAndLastUpdatedCommit)
			throws StorageException {
		// One timestamp is taken per call, so all partitions of a batch get the same write time.
		long writeTimestamp = Instant.now().toEpochMilli();
		PairList<String, PartitionUpdateEntry> partitionAndLastUpdateEntryMap = partitionsAndLastUpdatedCommit
				.mapSecond(commit -> new PartitionUpdateEntry(commit, writeTimestamp));
		delegate.setValues(partitionAndLastUpdateEntryMap);
	}

	public Optional<CommitDescriptor> getLastUpdatedCommit(String partition) throws StorageException {
		PartitionUpdateEntry result = delegate.getValue(partition);

		if (result == null) {
			return Optional.empty();
		}

		// ofNullable also covers an entry stored with a null commit.
		return Optional.ofNullable(result.latestUploadCommit());
	}

	public void setPartitionLastUpdated(String partition, CommitDescriptor commit) throws StorageException {
		delegate.setValue(partition, new PartitionUpdateEntry(commit, Instant.now().toEpochMilli()));
	}

	public List<@Nullable CommitDescriptor> getLastUpdatedCommits(List<String> partitions)
			throws StorageException {
		// Results line up with the requested partitions by position; a missing partition yields
		// null in its slot.
		List<PartitionUpdateEntry> result = delegate.getValues(partitions);
		return CollectionUtils.map(result,
				entry -> {
					if (entry == null) {
						return null;
					}
					return entry.latestUploadCommit;
				});
	}

	/**
	 * Serializable because the delegate index is created with forSerializable.
	 */
	@IndexValueClass
	private record PartitionUpdateEntry(CommitDescriptor latestUploadCommit,
										long latestIndexWriteTimestamp) implements Serializable {
	}
}
