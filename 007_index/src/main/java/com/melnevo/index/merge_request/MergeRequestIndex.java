package com.melnevo.index.merge_request;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * This index keeps track of merge requests in discovered repositories that should receive votes.
 * <p>
 * {@link MergeRequest}s are stored in two index structures:
 * <ul>
 *     <li>a merge request in a project can be identified by its id, which is mapped to its current head commit.</li>
 *     <li>the head commit is mapped back to the merge request, so that it can be found when only a commit is known.</li>
 * </ul>
 * <p>
 * In addition, the head commits per source branch, the last poll timestamps and the build patterns per repository are
 * stored.
 */
@Index(name = MergeRequestIndex.NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = {
		MergeRequest.class, IncludeExcludeRegexSupport.class })
public class MergeRequestIndex implements IProjectIndex {
	private static final Logger LOGGER = LogManager.getLogger();

	/** Symbolic name of this index. */
	public static final String NAME = "merge-requests";

	/** The prefix for the melnevo_commit to melnevo_merge_request index. */
	private static final String COMMIT_TO_MERGE_REQUEST_PREFIX = "c2m";

	/** The prefix for the melnevo_merge_request to melnevo_commit index. */
	private static final String MERGE_REQUEST_TO_COMMIT_PREFIX = "m2c";

	/** The prefix for the melnevo_branch to melnevo_commit index. */
	private static final String BRANCH_TO_MERGE_REQUEST_PREFIX = "b2hc";

	/** The prefix for the melnevo_repository to last polling time index. */
	private static final String LAST_MERGE_REQUEST_POLL_PREFIX = "lp";

	/**
	 * The prefix for the melnevo_repository to last polling build job time
	 * index.
	 */
	private static final String LAST_BUILD_JOB_POLL_PREFIX = "lbp";

	/** The prefix for the melnevo_repository to build pattern index. */
	private static final String BUILD_PATTERNS_PREFIX = "rbp";

	/**
	 * Index of Repository_MR_Identifier to Last HEAD commit of the MR.
	 *
	 * @urd.value Commit_Id
	 */
	private final ValueIndex<String> mergeRequestToCommitDelegateIndex;

	/**
	 * Index of Commit ID to MergeRequest.
	 *
	 * @urd.value MergeRequest
	 */
	private final ValueIndex<MergeRequest> commitToMergeRequestDelegateIndex;

	/**
	 * Index of Branch to the head Commit IDs of its merge requests.
	 *
	 * @urd.value Commit_Id
	 */
	private final ValueIndex<HashSet<String>> branchToHeadCommitDelegateIndex;

	/**
	 * Index of Repository to Timestamp of the last merge request poll.
	 *
	 * @urd.value nil
	 */
	private final ValueIndex<Long> lastMergeRequestPollDelegateIndex;

	/**
	 * Index of Repository to Timestamp of the last build job poll.
	 *
	 * @urd.value nil
	 */
	private final ValueIndex<Long> lastBuildJobPollDelegateIndex;

	/**
	 * Index of Repository to Build Pattern.
	 *
	 * @urd.value IncludeExcludeRegexSupport
	 */
	private final ValueIndex<IncludeExcludeRegexSupport> repositoryToBuildPatternsDelegateIndex;

	/**
	 * Constructor
	 *
	 * @param topLevelIndex The store in which the delegate index stores data.
	 */
	public MergeRequestIndex(IStore topLevelIndex) {
		// Create delegates
		this.mergeRequestToCommitDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, MERGE_REQUEST_TO_COMMIT_PREFIX));
		commitToMergeRequestDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, COMMIT_TO_MERGE_REQUEST_PREFIX));
		lastMergeRequestPollDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, LAST_MERGE_REQUEST_POLL_PREFIX));
		lastBuildJobPollDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, LAST_BUILD_JOB_POLL_PREFIX));
		repositoryToBuildPatternsDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, BUILD_PATTERNS_PREFIX));
		branchToHeadCommitDelegateIndex = ValueIndex
				.forSerializable(new DelegatingPartitionStore(topLevelIndex, BRANCH_TO_MERGE_REQUEST_PREFIX));
	}

	/**
	 * Returns the {@link MergeRequest} associated with the provided head-commit.
	 *
	 * @param headCommit the head-commit of the merge request to search for
	 * @return the {@link MergeRequest}
	 */
	public Optional<MergeRequest> getMergeRequest(String headCommit) throws StorageException {
		// Only the current head commit of each merge request is mapped, so an older head commit
		// finds nothing.
		return Optional.ofNullable(commitToMergeRequestDelegateIndex.getValue(headCommit));
	}

	/**
	 * Returns the {@link MergeRequest} for the given identifier.
	 */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		Optional<String> commit = getHeadCommitForMergeRequest(identifier);
		if (commit.isPresent()) {
			return getMergeRequest(commit.get());
		}
		return Optional.empty();
	}

	/**
	 * Returns all known {@link MergeRequest}s.
	 */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		// Merge requests without a head commit have no entry here and are not listed.
		return commitToMergeRequestDelegateIndex.getAllEntries().extractSecondList();
	}

	/**
	 * Returns the head commit for the provided merge request.
	 */
	public Optional<String> getHeadCommitForMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		return Optional.ofNullable(mergeRequestToCommitDelegateIndex.getValue(createMergeRequestKey(identifier)));
	}

	/**
	 * Re-Associates the provided merge request's {@link MergeRequest#sourceHead} with the provided {@link MergeRequest}.
	 * <p>
	 * <b>Note:</b> To avoid storing multiple merge requests for the same head-commit, the association is performed in two
	 * steps:
	 * <ol>
	 *     <li>The old association is cleared by
	 *     <ol>
	 *         <li>Retrieving the last head-commit that was associated with the provided merge request {@link MergeRequestIdentifier}</li>
	 *         <li>Retrieving the old merge request by the previously retrieved head-commit</li>
	 *         <li>Clearing the {@link #commitToMergeRequestDelegateIndex}'s entry for the old MR and removing its head-commit from the {@link #branchToHeadCommitDelegateIndex}'s entries</li>
	 *     </ol>
	 *  <li>Writing the new mapping to {@link #mergeRequestToCommitDelegateIndex} and {@link #commitToMergeRequestDelegateIndex}</li>
	 * </ol>
	 * <p>
	 * Also performs detection for voting-relevant changes.
	 * In this case, a timestamp is added to {@link MergeRequest#votingRelevantChangeTimestamps}.
	 * </p>
	 * <ol>
	 * <li>For new merge requests with a head commit, a timestamp of the current time is always added.</li>
	 * <li>If the merge request has already been seen and the provided version has a head commit and differs from the
	 * one previously stored then a timestamp is added.</li>
	 * </ol>
	 *
	 * @return true if a voting-relevant change was discovered and should be voted for, false otherwise.
	 */
	public boolean reAssociateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		LOGGER.traceEntry("Re-associating merge request {}", mergeRequest);
		// remove the old mapping and fetch the old value to check for changes
		MergeRequest existingMergeRequest = popExistingMergeRequest(mergeRequest);
		LOGGER.trace("Popped existing merge request {}", existingMergeRequest);
		// A vote is needed for a merge request that was never seen before or that differs from the
		// stored version, but never when there is no head commit. Equality is decided by
		// MergeRequest.equals.
		boolean needsVote = (existingMergeRequest == null || !existingMergeRequest.equals(mergeRequest))
				&& mergeRequest.sourceHead != null;
		// Timestamps are merged after popping and before persisting, so the stored object
		// accumulates every earlier voting-relevant timestamp plus at most one new one per call.
		extendMergeRequestWithChangeTimestamps(mergeRequest, existingMergeRequest, needsVote);

		// persist the new mapping
		persistMergeRequest(mergeRequest);
		LOGGER.trace("Persisted merge request {}", mergeRequest);
		return LOGGER.traceExit(needsVote);
	}

	/**
	 * Returns all source branches of merge request which are currently stored in the index.
	 */
	public @NonNull List<String> getAllSourceBranchNames() throws StorageException {
		return branchToHeadCommitDelegateIndex.getAllKeys();
	}

	/**
	 * Returns whether provided branch is a known merge request source. This means that this branch is the source of one
	 * or multiple merge requests in this db.
	 */
	public boolean isKnownSourceBranch(String branchName) throws StorageException {
		Set<String> headCommitsForBranch = getHeadCommitsForBranch(branchName);
		return !headCommitsForBranch.isEmpty();
	}

	/** Returns the head commits associated with the provided branch. */
	public @NonNull Set<String> getHeadCommitsForBranch(String branch) throws StorageException {
		return getHeadCommitsForBranchInternally(branch);
	}

	/** Performs no error checks. */
	private HashSet<String> getHeadCommitsForBranchInternally(String branch) throws StorageException {
		// A missing branch entry yields a new empty, mutable set. Callers may modify it before
		// writing it back.
		return Objects.requireNonNullElseGet(branchToHeadCommitDelegateIndex.getValue(branch), HashSet::new);
	}

	/**
	 * Finds the {@link MergeRequest} which is already present in the database and has the same {@link MergeRequestIdentifier}
	 * as the provided one. If found, its head commit is removed from the commit and branch indexes and the merge
	 * request is returned. If not, null is returned.
	 */
	private @Nullable MergeRequest popExistingMergeRequest(MergeRequest mergeRequest) throws StorageException {
		// Popping happens before the new mapping is written, so a merge request whose head moved
		// does not leave its old commit pointing at it. The merge-request-to-commit entry itself
		// is overwritten later, or removed when the new head is null.
		Optional<String> existingCommit = getHeadCommitForMergeRequest(mergeRequest.identifier);
		if (existingCommit.isEmpty()) {
			return null;
		}

		MergeRequest existingMergeRequest = commitToMergeRequestDelegateIndex.getValue(existingCommit.get());
		// A missing merge request object for the stored commit is tolerated here. Only the commit
		// entry is removed, and null is returned, which makes the caller treat it as new.
		if (existingMergeRequest != null) {
			removeMergeRequestHeadCommitFromBranch(existingMergeRequest.sourceBranch, existingCommit.get());
		}
		commitToMergeRequestDelegateIndex.removeValue(existingCommit.get());
		return existingMergeRequest;
	}

	/**
	 * Extends the provided MergeRequest with voting-relevant changes timestamps.
	 * <p>
	 * If any timestamps were stored with the existing merge request then all of them are kept and included in the new
	 * list.
	 * <p>
	 * If a vote is needed, then an additional change timestamp is added.
	 */
	private void extendMergeRequestWithChangeTimestamps(MergeRequest mergeRequest,
														@Nullable MergeRequest existingMergeRequest, boolean needsVote) {
		if (existingMergeRequest != null) {
			// keep all timestamps of the existing merge request
			mergeRequest.votingRelevantChangeTimestamps.addAll(existingMergeRequest.votingRelevantChangeTimestamps);
		}

		// record the time at which the voting-relevant change was discovered
		if (needsVote) {
			mergeRequest.votingRelevantChangeTimestamps.add(getMergeRequestChangeDiscoveryTime());
		}
	}

	/**
	 * Adds a voting-relevant change timestamp (the current {@link #getMergeRequestChangeDiscoveryTime}) to each of the
	 * provided merge requests and persists them.
	 */
	public void addVotingRelevantChangeTimestamp(List<MergeRequest> mergeRequests) throws StorageException {
		for (MergeRequest mergeRequest : mergeRequests) {
			// Each call appends the current time, even if a timestamp was already recorded for the
			// same head commit.
			mergeRequest.votingRelevantChangeTimestamps.add(getMergeRequestChangeDiscoveryTime());
			persistMergeRequest(mergeRequest);
		}
	}

	/** Removes all entries from the index except for the last-poll timestamp. */
	@VisibleForTesting
	public void clearIndexExceptLastPollTimestamp() throws StorageException {
		// The poll-timestamp and build-pattern entries are left untouched.
		mergeRequestToCommitDelegateIndex.removeAllEntries();
		commitToMergeRequestDelegateIndex.removeAllEntries();
		branchToHeadCommitDelegateIndex.removeAllEntries();
	}

	@VisibleForTesting
	long getMergeRequestChangeDiscoveryTime() {
		// Kept overridable so that tests can fix the recorded timestamps.
		return System.currentTimeMillis();
	}

	// The three maps must stay consistent: the key "repo#id" maps to the head commit, the head
	// commit maps back to the merge request, and the source branch maps to a set holding that
	// commit. A null head leaves no entries at all, so lookups by commit and branch no longer find
	// the merge request.
	private void persistMergeRequest(MergeRequest mergeRequest) throws StorageException {
		LOGGER.traceEntry("Persisting MergeRequest {}", mergeRequest.identifier);
		String headCommit = mergeRequest.sourceHead;
		String mergeRequestKey = createMergeRequestKey(mergeRequest.identifier);
		if (headCommit == null) {
			LOGGER.warn(
					"Found a merge request '{}' with no head commit. This indicates that its source branch has been deleted or does not exist. It will not be shown in Melnevo.",
					mergeRequest.identifier);
			// The previous commit must be read before its key is removed; otherwise its
			// commit-to-merge-request entry and branch set entry could not be located and would
			// remain orphaned.
			String previousAssociatedCommit = mergeRequestToCommitDelegateIndex.getValue(mergeRequestKey);
			mergeRequestToCommitDelegateIndex.removeValue(mergeRequestKey);
			if (previousAssociatedCommit != null) {
				commitToMergeRequestDelegateIndex.removeValue(previousAssociatedCommit);
				removeMergeRequestHeadCommitFromBranch(mergeRequest.sourceBranch, previousAssociatedCommit);
			}
		} else {
			// There is no cleanup of an older head commit here. The reassociation path has already
			// popped it. Other callers are expected to pass a merge request whose head did not
			// change.
			mergeRequestToCommitDelegateIndex.setValue(mergeRequestKey, headCommit);
			commitToMergeRequestDelegateIndex.setValue(headCommit, mergeRequest);
			addMergeRequestHeadCommitToBranch(mergeRequest.sourceBranch, headCommit);
		}
		LOGGER.traceExit(null);
	}

	/** Adds the given mr head commit to the branch in the {@link #branchToHeadCommitDelegateIndex} map. */
	private void addMergeRequestHeadCommitToBranch(String branch, String headCommit) throws StorageException {
		// The set is read, modified and written back as a whole value. Concurrent updates to the
		// same branch could therefore overwrite each other.
		HashSet<String> values = getHeadCommitsForBranchInternally(branch);
		values.add(headCommit);
		branchToHeadCommitDelegateIndex.setValue(branch, values);
	}

	/**
	 * Removes the given mr from the branch in the {@link #branchToHeadCommitDelegateIndex} map. If there are no more
	 * mrs for the branch, it is being removed completely.
	 */
	private void removeMergeRequestHeadCommitFromBranch(String branch, String headCommit) throws StorageException {
		// A branch with no stored set yields a fresh empty set, so removing from an unknown branch
		// is a no-op apart from the removeValue call.
		HashSet<String> values = getHeadCommitsForBranchInternally(branch);
		values.remove(headCommit);
		// Empty sets are never stored. This keeps getAllSourceBranchNames and isKnownSourceBranch
		// limited to branches that still have at least one head commit.
		if (values.isEmpty()) {
			branchToHeadCommitDelegateIndex.removeValue(branch);
		} else {
			branchToHeadCommitDelegateIndex.setValue(branch, values);
		}
	}

	/** Cleans up all index entries associated with the merge request with the provided id. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		Optional<String> existingCommit = getHeadCommitForMergeRequest(identifier);
		if (existingCommit.isPresent()) {
			MergeRequest mergeRequest = commitToMergeRequestDelegateIndex.getValue(existingCommit.get());
			// Both directions are written together, so a key without its commit entry is treated
			// as corrupted storage rather than an absent merge request.
			if (mergeRequest == null) {
				throw new StorageException("""
						Could not find merge request object for id %s and head commit %s during deletion of the merge request. \
						This should never happen. Please report this error to Example Vendor."""
						.formatted(identifier, existingCommit.get()));
			}
			// The branch entry is removed first, because it needs sourceBranch from the merge
			// request object loaded above.
			removeMergeRequestHeadCommitFromBranch(mergeRequest.sourceBranch, existingCommit.get());
			mergeRequestToCommitDelegateIndex.removeValue(createMergeRequestKey(identifier));
			commitToMergeRequestDelegateIndex.removeValue(existingCommit.get());
		}
	}

	/**
	 * Returns the cleaned up repository name so that it can be used in a key of the index. CAUTION: Has to be used
	 * anywhere where a repository name is attached and has to be used as key!
	 */
	public static String sanitizeRepositoryName(String repositoryName) {
		// Uses the default-locale toLowerCase, so the resulting keys depend on the JVM locale.
		return repositoryName.toLowerCase();
	}

	/**
	 * Gets the timestamp at which we performed our last poll for MRs of the given repository (or
	 * {@link Instant#EPOCH} if no poll has been performed yet).
	 */
	public Instant getLastMergeRequestPollTimestamp(String repositoryName) throws StorageException {
		return getLastPollTimestamp(lastMergeRequestPollDelegateIndex, repositoryName);
	}

	/**
	 * Sets the timestamp at which we performed our last poll for MRs of the given repository.
	 */
	public void setLastMergeRequestPollTimestamp(String repositoryName, Instant lastPollTimestamp) throws StorageException {
		// Stored as epoch milliseconds, so any sub-millisecond precision of the Instant is
		// dropped.
		lastMergeRequestPollDelegateIndex.setValue(repositoryName, lastPollTimestamp.toEpochMilli());
	}

	/**
	 * Gets the timestamp at which we performed our last poll for builds of the given repository (or
	 * {@link Instant#EPOCH} if no poll has been performed yet).
	 */
	public Instant getLastBuildJobPollTimestamp(String repositoryName) throws StorageException {
		return getLastPollTimestamp(lastBuildJobPollDelegateIndex, repositoryName);
	}

	/**
	 * Sets the timestamp at which we performed our last poll for builds of the given repository.
	 */
	public void setLastBuildJobPollTimestamp(String repositoryName, Instant lastPollTimestamp) throws StorageException {
		lastBuildJobPollDelegateIndex.setValue(repositoryName, lastPollTimestamp.toEpochMilli());
	}

	private static Instant getLastPollTimestamp(ValueIndex<Long> delegateIndex, String repositoryName)
			throws StorageException {
		Long value = delegateIndex.getValue(repositoryName);
		// An absent entry is reported as EPOCH, so the first poll covers everything since 1970.
		if (value == null) {
			return Instant.EPOCH;
		}
		return Instant.ofEpochMilli(value);
	}

	/**
	 * Returns an instance of {@link IncludeExcludeRegexSupport} based on the stored patterns that were specified (or if
	 * none were specified: an empty one)
	 */
	public @NonNull IncludeExcludeRegexSupport getConfiguredBuildPatterns(String repositoryName) throws StorageException {
		IncludeExcludeRegexSupport value = repositoryToBuildPatternsDelegateIndex.getValue(repositoryName);
		if (value == null) {
			// A new empty instance is returned each time and is not stored.
			return new IncludeExcludeRegexSupport();
		}
		return value;
	}

	/**
	 * Sets the provided build-patterns for the given repository name and persists them. Existing value is overwritten.
	 *
	 * @param repositoryName The repository
	 * @param buildPatterns  The new build patterns
	 */
	public void setConfiguredBuildPatterns(String repositoryName, IncludeExcludeRegexSupport buildPatterns) throws StorageException {
		repositoryToBuildPatternsDelegateIndex.setValue(repositoryName, buildPatterns);
	}

	private static String createMergeRequestKey(MergeRequestIdentifier identifier) {
		// Only the repository part is lower-cased; the id is appended unchanged. For example,
		// repository "MyRepo" with id 42 gives the key "myrepo#42".
		return sanitizeRepositoryName(identifier.repositoryName) + "#" + identifier.id;
	}
}
