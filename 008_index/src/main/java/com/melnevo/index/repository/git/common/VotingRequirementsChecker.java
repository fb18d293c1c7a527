/*
 * Decides whether a vote may be cast on a merge request for a commit, and throws a
 * VotingException.Skipped naming the first unmet condition. checkVotingRequirements runs fixed
 * checks in order: shadow mode, a per-project exclusion list parsed once from a system property,
 * connector integration, an existing vote, pending build jobs, the branch analysis state, the
 * source repository and external uploads. The constructor only builds suppliers, so each project
 * index is opened on first use, and the memoize wrappers let every check share that instance. The
 * external results index is opened anew for each commit because it is read at that commit's branch
 * and timestamp.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.wia.WiaUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Encapsulates the checks to determine whether the precondition for the creation of a voting are met.
 */
public class VotingRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * HISTORY_ANALYSIS is deliberately absent; shouldVoteDuringCurrentAnalysisState allows it only
	 * when a postponed vote exists.
	 */
	private static final Set<EAnalysisState> VOTING_OR_COMMENTING_RELEVANT_STATES = Collections
			.unmodifiableSet(EnumSet.of(EAnalysisState.CATCHUP_LIVE_ANALYSIS, EAnalysisState.LIVE_ANALYSIS,
					EAnalysisState.ROLLBACK_ANALYSIS));

	/**
	 * See {@link MelnevoSystemProperties#IGNORED_PULL_REQUESTS}.
	 */
	private static final ListMap<String, Long> IGNORED_PULL_REQUESTS = VotingRequirementsChecker
			.getIgnoredPullRequestsFromJvmFlags(MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getValue());

	/**
	 * Only its projectId is used, as the key into the ignored pull request map.
	 */
	private final PublicProjectId publicProjectId;

	private final SupplierWithException<VotingRecordIndex, StorageException> votingRecordIndex;
	private final SupplierWithException<BranchAnalysisStateIndex, StorageException> branchAnalysisStateIndex;
	private final SupplierWithException<CommitDescriptorIndex, StorageException> commitDescriptorIndex;
	/**
	 * Not memoized: each call opens a history view at the given commit's branch and timestamp, so
	 * different commits never share a stale view.
	 */
	private final FunctionWithException<CommitDescriptor, ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndexForCommit;

	private final SupplierWithException<RepositoryLogIndex, StorageException> repositoryLogIndex;
	/**
	 * Not memoized either, so the shadow mode option is read again from global storage on every
	 * check.
	 */
	private final SupplierWithException<Boolean, StorageException> isShadowModeEnabled;
	private final SupplierWithException<PostponedVotingIndex, StorageException> postponedVotingIndex;

	/**
	 * Nothing is opened here; storage failures surface later as StorageException from the check
	 * methods that first call get.
	 */
	public VotingRequirementsChecker(PublicProjectId publicProjectId, GlobalStorageSystem globalStorage,
			ProjectStorageSystem projectStorage) {
		this.publicProjectId = publicProjectId;
		this.votingRecordIndex = SupplierWithException.memoize(() -> projectStorage
				.openProjectIndex(VotingRecordIndex.class, null));
		this.branchAnalysisStateIndex = SupplierWithException.memoize(() -> projectStorage
				.openProjectIndex(BranchAnalysisStateIndex.class, null));
		this.commitDescriptorIndex = SupplierWithException.memoize(() -> projectStorage
				.openProjectIndex(CommitDescriptorIndex.class, null));
		this.externalResultsPartitionLastUpdateIndexForCommit = commit -> projectStorage
				.openProjectIndex(ExternalResultsPartitionLastUpdateIndex.class,
						HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		this.repositoryLogIndex = SupplierWithException.memoize(() -> projectStorage
				.openProjectIndex(RepositoryLogIndex.class, null));
		this.postponedVotingIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(PostponedVotingIndex.class, null));
		this.isShadowModeEnabled = () -> ShadowModeOption.isShadowModeEnabled(globalStorage);
	}

	/**
	 * Returns the ignored pull request ids given via {@link MelnevoSystemProperties#IGNORED_PULL_REQUESTS}.
	 * The format of the input string must be of the following form:
	 * <pre>Project1->1000,2000,3000->4000,Project2->10,20</pre>
	 * Meaning all pull requests with the ids 1000, 2000, 3000 and 4000 in Project1 and
	 * all pull requests with the ids 10 and 20 in Project2 shall be ignored.
	 *
	 * @see MelnevoSystemProperties#IGNORED_PULL_REQUESTS
	 */
	@VisibleForTesting
	static ListMap<String, Long> getIgnoredPullRequestsFromJvmFlags(@Nullable String jvmFlag) {
		// A null or empty property yields an empty map without parsing, which also lets
		// isPullRequestExcludedViaJvmFlags skip its lookup.
		if (StringUtils.isEmpty(jvmFlag)) {
			return ListMap.emptyMap();
		}

		try {
			ListMap<String, Long> ignoredPullRequestsByProject = new ListMap<>();
			// Each comma segment is split on "->" and every piece trimmed, then all pieces are
			// flattened into one token array. For example, "Project1->1000,2000" becomes Project1,
			// 1000, 2000, and ListMap.of groups these tokens into project keys and id lists.
			ListMap<String, String> rawMap = ListMap
					.of(Arrays.stream(jvmFlag.split(","))
							.flatMap(segment -> Arrays.stream(segment.split("->")).map(String::trim))
							.toArray(String[]::new));

			for (String projectId : rawMap.getKeys()) {
				// The keys come from rawMap itself, so a null collection is not expected;
				// requireNonNull only makes that explicit.
				for (String pullRequestId : Objects.requireNonNull(rawMap.getCollection(projectId))) {
					// A non-numeric id makes parseLong throw NumberFormatException, which is
					// caught below and drops the whole property, not just that entry.
					ignoredPullRequestsByProject.add(projectId.trim(), Long.parseLong(pullRequestId.trim()));
				}
			}

			return ignoredPullRequestsByProject;

		} catch (AssertionError | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			// A malformed value never fails class initialization: it is logged at fatal level and
			// no pull request is excluded.
			LOGGER.atFatal().withThrowable(e)
					.log("Ignoring system property {} as the value does not conform to the specified format.",
							MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getName());
			return ListMap.emptyMap();
		}
	}

	/**
	 * Checks whether all voting requirements are fulfilled and throws a {@link VotingException.Skipped} if they are not.
	 */
	public void checkVotingRequirements(boolean forceNewVote, CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier, ConnectorConfiguration connector,
			@Nullable CommitDescriptor latestCommitForConnector, @Nullable BuildCompletenessStatus buildCompletenessStatus,
			@Nullable ExternalUploadsVotingCondition externalUploadsArePresentForVoting)
			throws VotingException.Skipped, StorageException {
		// Checks stop at the first failure, so the skip reason reports only the earliest unmet
		// condition. For example, an already voted commit in shadow mode is reported as
		// shadowModeEnabled. Storage errors propagate as StorageException rather than as a skip.
		if (isShadowModeEnabled()) {
			throw VotingException.Skipped.shadowModeEnabled(commit);
		}
		if (isPullRequestExcludedViaJvmFlags(mergeRequestIdentifier)) {
			throw VotingException.Skipped.excludedViaJvmFlag(mergeRequestIdentifier.id(), commit);
		}
		if (!CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector)) {
			throw VotingException.Skipped.integrationDisabled(commit, connector);
		}
		// Also false when a vote exists but forceNewVote, missing partitions, changed build jobs
		// or a postponed vote call for a new one.
		if (alreadyVoted(forceNewVote, commit, mergeRequestIdentifier, buildCompletenessStatus)) {
			throw VotingException.Skipped.alreadyVoted(commit);
		}
		if (isWaitingForRelevantBuildJobs(commit, buildCompletenessStatus)) {
			throw VotingException.Skipped.waitingForRelevantBuildJobs(commit);
		}
		if (!shouldVoteDuringCurrentAnalysisState(commit, mergeRequestIdentifier)) {
			throw VotingException.Skipped.votingIrrelevantAnalysisState(commit);
		}
		// With no latest commit for the connector, the repository check is skipped and voting may
		// continue.
		if (latestCommitForConnector != null && isCodeCommitForDifferentRepository(latestCommitForConnector, connector)) {
			throw VotingException.Skipped.commitIsFromOtherRepository(commit, connector);
		}
		// A null condition means external uploads are not required for this vote.
		if (externalUploadsArePresentForVoting != null && !externalUploadsArePresentForVoting.isFulfilledFor(connector)) {
			throw VotingException.Skipped.waitingForExternalUploads(commit);
		}
	}

	@VisibleForTesting
	boolean isShadowModeEnabled() throws StorageException {
		return this.isShadowModeEnabled.get();
	}

	@VisibleForTesting
	boolean isPullRequestExcludedViaJvmFlags(MergeRequestIdentifier mergeRequestIdentifier) {
		// The isEmpty test avoids a map lookup when no property is set; projects not listed yield
		// an empty collection and so are never excluded.
		return !IGNORED_PULL_REQUESTS.isEmpty() && IGNORED_PULL_REQUESTS
				.getCollectionOrEmpty(publicProjectId.projectId).contains(mergeRequestIdentifier.id());
	}

	@VisibleForTesting
	boolean alreadyVoted(boolean forceNewVote, CommitDescriptor commit, MergeRequestIdentifier mergeRequestIdentifier,
			@Nullable BuildCompletenessStatus buildCompletenessStatus) throws StorageException {
		// Example: a successful vote is recorded but forceNewVote is true, so this returns false
		// and the vote is cast again.
		return commitHasSuccessfulVote(commit) && !isCommitNeedsNewVote(forceNewVote, commit, buildCompletenessStatus,
				mergeRequestIdentifier);
	}

	/**
	 * Returns whether a "successful vote" was already done for the given commit in the past.
	 */
	@VisibleForTesting
	boolean commitHasSuccessfulVote(CommitDescriptor commit) throws StorageException {
		return votingRecordIndex.get().isMarkedAsSuccessfullyVoted(commit);
	}

	@VisibleForTesting
	boolean isWaitingForRelevantBuildJobs(CommitDescriptor commit,
			@Nullable BuildCompletenessStatus buildCompletenessStatus) throws StorageException {
		// Waits only when all three hold: a status is given, the earlier vote was recorded as made
		// on an incomplete build for these relevant jobs, and the build is still incomplete.
		// Without an earlier incomplete-build vote, an incomplete build does not block voting
		// here.
		return buildCompletenessStatus != null && votingRecordIndex.get()
				.isMarkedSuccessfullyVotedWithIncompleteBuild(commit, buildCompletenessStatus.relevantBuildJobs())
				&& !buildCompletenessStatus.isBuildComplete();
	}

	/**
	 * Checks whether a commit is relevant for voting. This is the case for all user commits on all branches, except of commits originating from work items or pre-commit analysis.
	 */
	public static boolean isCommitRelevantForVoting(CommitDescriptor commit) {
		// Static and independent of the checker's indexes, so callers can filter commits before
		// building a checker.
		return !WiaUtils.isWorkItemConnectorCommit(commit) && !PreCommitUtils.isPreCommitBranch(commit);
	}

	private boolean isCommitNeedsNewVote(boolean forceNewVote, CommitDescriptor schedulingCommit,
			BuildCompletenessStatus buildCompletenessStatus, MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException {
		// Short-circuit order puts forceNewVote first, so a forced vote triggers no storage reads.
		// A postponed vote on the merge request also forces a new vote.
		return forceNewVote || existingVoteDidNotVoteOnAllPartitions(schedulingCommit) ||
				existingVoteDidNotIncludeAllBuildJobs(schedulingCommit, buildCompletenessStatus) ||
				hasPostponedVote(mergeRequestIdentifier);
	}

	@VisibleForTesting
	boolean existingVoteDidNotIncludeAllBuildJobs(CommitDescriptor schedulingCommit,
			BuildCompletenessStatus buildCompletenessStatus) throws StorageException {
		// A null status, passed through from checkVotingRequirements, gives no reason for a new
		// vote.
		if (buildCompletenessStatus == null) {
			return false;
		}
		// Without a voting record this yields false. With one, any difference between the recorded
		// and current relevant build jobs calls for a new vote.
		return votingRecordIndex.get().getVotingRecord(schedulingCommit)
				.map(record -> !Objects.equals(
						record.getRelevantBuildJobs(),
						buildCompletenessStatus.relevantBuildJobs()
				)).orElse(false);
	}


	@VisibleForTesting
	boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor schedulingCommit) throws StorageException {
		// Reads which external result partitions were updated with this commit, from the index at
		// the commit's point in history, and asks the voting record whether the earlier vote
		// missed any of them.
		return votingRecordIndex.get()
				.existingVoteDidNotVoteOnAllPartitions(schedulingCommit,
						externalResultsPartitionLastUpdateIndexForCommit.apply(schedulingCommit)
								.getPartitionsUpdatedWithCommit(schedulingCommit));
	}

	/**
	 * Determines whether the latest commit of the source branch is a code commit that does not belong to the
	 * repository of the given connector.
	 */
	private boolean isCodeCommitForDifferentRepository(CommitDescriptor latestCommitForConnector,
													   ConnectorConfiguration connector) throws StorageException {
		// The latest commit on that branch is taken from the commit descriptor index and may be
		// newer than latestCommitForConnector itself.
		String sourceBranchName = latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex
				.get()
				.getLatestCommitForBranch(sourceBranchName)
				.map(ParentedCommitDescriptor::getCommit);

		if (sourceCommit.isEmpty()) {
			// No source commit for the source branch -> continue the analysis as we cannot verify that the source branch is irrelevant for CI/CD integration
			return false;
		}

		// Throws StorageException if no log entry is found even after the fallback in
		// getLogEntryForCommitOrThrow.
		RepositoryLogEntryAggregate logEntryOfSource = getLogEntryForCommitOrThrow(sourceCommit.get());
		// Null commit types count as not a code commit, so such commits are never rejected by this
		// check.
		boolean isCodeCommit = logEntryOfSource.getCommitTypes() != null && logEntryOfSource.getCommitTypes()
				.contains(ECommitType.CODE_COMMIT);
		// True only for a code commit whose log entry does not contain this connector's
		// identifier, taken from the "Connector Identifier" option.
		String connectorId = connector.getOptionValue("Connector Identifier");
		return isCodeCommit && !logEntryOfSource.containsConnectorIdentifier(connectorId);
	}

	private RepositoryLogEntryAggregate getLogEntryForCommitOrThrow(CommitDescriptor sourceCommit)
			throws StorageException {
		// If the commit itself has no log entry, the first actual commit at or before it is looked
		// up in the commit descriptor index and its entry is tried instead.
		RepositoryLogEntryAggregate logEntryOfSource = repositoryLogIndex.get().getEntry(sourceCommit);
		if (logEntryOfSource == null) {
			Optional<CommitDescriptor> actualCommit = commitDescriptorIndex.get()
					.getFirstActualCommitBeforeOrAt(sourceCommit, 0);
			if (actualCommit.isPresent()) {
				logEntryOfSource = repositoryLogIndex.get().getEntry(actualCommit.get());
			}
		}
		if (logEntryOfSource == null) {
			// The analysis state only adds context to the debug log; the exception below is thrown
			// whether or not a state exists.
			AnalysisState analysisState = branchAnalysisStateIndex.get().getAnalysisState(sourceCommit.getBranchName());
			if (analysisState != null) {
				LOGGER.debug(
						"Repository log entry of the latest commit '{}' (according to the CommitDescriptorIndex) could not be found for branch '{}'. The branch analysis state for this branch is: '{}'.",
						sourceCommit, sourceCommit.getBranchName(), analysisState);
			}
			// Propagates out of checkVotingRequirements as a StorageException, not as a skip.
			throw new StorageException("Source commit " + sourceCommit + " was not found in repository log index.");
		}
		return logEntryOfSource;
	}

	/**
	 * Returns whether voting is allowed to be done for the given <code>schedulingCommit</code> by checking the
	 * current analysis state of the source branch. For voting to be allowed it has to be in a voting relevant
	 * analysis state, or in history analysis with a postponed vote.
	 */
	@VisibleForTesting
	boolean shouldVoteDuringCurrentAnalysisState(CommitDescriptor schedulingCommit,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		LOGGER.traceEntry("Checking if voting is possible in the current analysis state.");
		AnalysisState analysisState = getBranchAnalysisState(schedulingCommit);
		// A branch without any recorded analysis state never allows voting.
		if (analysisState == null) {
			LOGGER.trace("No analysis state found for branch '{}'", schedulingCommit.getBranchName());
			return LOGGER.traceExit(false);
		}
		LOGGER.trace("Analysis state for branch '{}' is '{}", schedulingCommit.getBranchName(),
				analysisState.toString());
		if (VotingRequirementsChecker.isVotingOrCommentingRelevantAnalysisState(analysisState.getState())) {
			return LOGGER.traceExit(true);
		} else if (analysisState.getState() == EAnalysisState.HISTORY_ANALYSIS) {
			// During history analysis a vote is allowed only if one was postponed for this merge
			// request; every other state not in the relevant set returns false.
			return LOGGER.traceExit("Has postponed vote: {}", hasPostponedVote(mergeRequestIdentifier));
		} else {
			return LOGGER.traceExit(false);
		}
	}

	/**
	 * Returns whether voting or commenting might be relevant in the given analysis state.
	 */
	public static boolean isVotingOrCommentingRelevantAnalysisState(EAnalysisState analysisState) {
		// Plain membership test on the unmodifiable EnumSet built above.
		return VOTING_OR_COMMENTING_RELEVANT_STATES.contains(analysisState);
	}

	@VisibleForTesting
	AnalysisState getBranchAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.get().getAnalysisState(schedulingCommit.getBranchName());
		LOGGER.atDebug().log("Analysis state for commit '{}' is '{}'.", schedulingCommit, analysisState);
		return analysisState;
	}

	@VisibleForTesting
	boolean hasPostponedVote(MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		// Shared by isCommitNeedsNewVote and the history analysis branch, so both decisions read
		// the same index.
		boolean hasPostponedVote = postponedVotingIndex.get().hasPostponedVote(mergeRequestIdentifier);
		LOGGER.debug("Merge request '{}' has postponed vote: {}.", mergeRequestIdentifier, hasPostponedVote);
		return hasPostponedVote;
	}
}
