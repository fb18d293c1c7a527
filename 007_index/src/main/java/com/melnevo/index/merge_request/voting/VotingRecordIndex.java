package com.melnevo.index.merge_request.voting;

import com.melnevo.index.merge_request.MergeRequestBuildJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index storing {@link VotingRecord}s by branch name and commit timestamp in a store.
 */
@Index(name = VotingRecordIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK,
		EStorageOption.COMPRESSED, EStorageOption.BACKUP }, valueClasses = { VotingRecord.class })
public class VotingRecordIndex extends IndexBase implements IProjectIndex {

	/** Index name used for storing and serialization. */
	public static final String INDEX_NAME = "voting-records";

	/**
	 * Fallback timestamp used when a {@link VotingRecord} has no timestamp.
	 */
	private static final long NO_VOTE_FOUND_TIMESTAMP = -1L;

	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Sets the voting record for the given commit. */
	@VisibleForTesting
	public void setVotingRecord(CommitDescriptor commit, VotingRecord record) throws StorageException {
		// Key combines branch and commit timestamp, so a second record for the same commit
		// replaces the first.
		store.put(commit.toBranchTimestampKey(), StorageUtils.serialize(record));
	}

	public Optional<VotingRecord> getVotingRecord(CommitDescriptor commit) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.get(commit.toBranchTimestampKey())));
	}

	public boolean isMarkedAsSuccessfullyVoted(CommitDescriptor commit) throws StorageException {
		return getVotingRecord(commit)
				.map(votingRecord -> votingRecord.getState().isSuccessfulAndComplete()).orElse(false);
	}

	// A record without a timestamp compares as -1, so it only qualifies when the event timestamp
	// is -1 or lower.
	public boolean isMarkedAsSuccessfullyVotedAtTimestampOrNewer(CommitDescriptor commit, long votingEventTimestamp) throws StorageException {
		return getVotingRecord(commit)
				.map(votingRecord -> votingRecord.getState().isSuccessfulAndComplete()
						&& votingRecord.getTimestamp().orElse(NO_VOTE_FOUND_TIMESTAMP) >= votingEventTimestamp)
				.orElse(false);
	}

	// Matches only when the build job list is equal element by element and in the same order; any
	// change in jobs means the record no longer matches.
	public boolean isMarkedSuccessfullyVotedWithIncompleteBuild(CommitDescriptor commit, List<MergeRequestBuildJob> currentBuildJobs) throws StorageException {
		return getVotingRecord(commit)
				.map(votingRecord -> votingRecord.getState() == VotingRecord.EVotingState.VOTED_INCOMPLETE_BUILD &&
						Objects.equals(votingRecord.getRelevantBuildJobs(), currentBuildJobs))
				.orElse(false);
	}

	/**
	 * Retrieves the data points for the given branch, ordered by commit timestamp
	 * (i.e, oldest first).
	 */
	public PairList<CommitDescriptor, VotingRecord> getAllRecordsForBranch(String branchName) throws StorageException {
		// Prefix scan on the raw branch name; entries come back in key order and are sorted again
		// below by commit timestamp.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith(branchName);
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(value.getFirst());
			if (!commit.getBranchName().equals(branchName)) {
				// the prefix scan can also return entries of other branches whose names start with this branch name,
				// so we filter them out
				continue;
			}
			results.add(commit, StorageUtils.deserialize(value.getSecond()));
		}
		results.sort((a, b) -> CommitDescriptor.BY_TIMESTAMP_COMPARATOR.compare(a.getFirst(), b.getFirst()));
		return results;
	}

	/**
	 * Retrieves the {@link VotingRecord} of the most recent commit for the given branch.
	 * <p>
	 * Note: When no data point exists for the given branch, the method returns an {@link VotingRecord#unvoted()} record.
	 */
	public @NonNull VotingRecord getNewestRecordForBranch(String branchName) throws StorageException {
		// Collects keys only, then loads a single value, to avoid deserializing every record of
		// the branch.
		List<byte[]> keys = new ArrayList<>();
		store.scanKeys(branchName, new KeyCollectingCallback(keys));
		CommitDescriptor latestCommit = null;
		for (byte[] key : keys) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(key);
			if (!commit.getBranchName().equals(branchName)) {
				continue;
			}
			// Strict comparison keeps the first key seen when two commits share a timestamp.
			if (latestCommit == null || commit.getTimestamp() > latestCommit.getTimestamp()) {
				latestCommit = commit;
			}
		}

		if (latestCommit == null) {
			return VotingRecord.unvoted();
		}

		byte[] latestVotingRecord = store.get(latestCommit.toBranchTimestampKey());
		// The key was just found by the scan, but if it is removed in between, this may return
		// whatever deserialize yields for a missing value.
		return StorageUtils.deserialize(latestVotingRecord);
	}

	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		// The empty prefix matches every key, so this loads the whole index into memory.
		PairList<byte[], byte[]> keysAndValues = store.getEntriesStartingWith("");
		PairList<CommitDescriptor, VotingRecord> results = new PairList<>(keysAndValues.size());
		for (Pair<byte[], byte[]> value : keysAndValues) {
			results.add(CommitDescriptor.fromBranchTimestampKey(value.getFirst()),
					StorageUtils.deserialize(value.getSecond()));
		}
		return results;
	}

	// False when no record exists; otherwise true whenever partition names or timestamps differ,
	// including records that stored no partitions against a non-empty update.
	public boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor commit,
			PairList<String, Long> partitionsUpdatedWithCommit) throws StorageException {
		return getVotingRecord(commit)
				.map(votingRecord -> !votingRecord.getPartitionsIncludedInVote().equals(partitionsUpdatedWithCommit.toMap()))
				.orElse(false);
	}
}
