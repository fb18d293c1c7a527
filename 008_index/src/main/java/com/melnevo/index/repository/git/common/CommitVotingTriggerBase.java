package com.melnevo.index.repository.git.common;

import static java.util.Objects.requireNonNull;
import static java.util.Objects.requireNonNullElse;
import static org.solmerio.engine.core.logging.LoggingUtils.INTERACTION;
import static org.solmerio.lib.commons.collections.CollectionUtils.asHashSet;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.commit_alert.CommitAlert;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.ReviewCommentResolutionReasonParameters;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingException.Skipped;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.merge_request.voting.VotingRecorder.VotingResult;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.repository.RepositoryOriginalPathIndex;
import com.melnevo.index.repository.git.common.merge_request_statistics.IMergeRequestStatisticsCollector;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for voting jobs on Git merge requests.
 *
 * The logic for how to calculate the voting is Git hoster independent. The hoster specific part of calculating the
 * vote is implemented in {@link #calculateVotingInput} and {@link #performVoting}.
 */
public abstract class CommitVotingTriggerBase<VOTING_INPUT extends IVotingInput>
		extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The warning message for when there are too many findings to be shown as individual inline comments.
	 */
	public static final String FINDINGS_LINE_COMMENT_LIMIT_WARNING = """
			There are %s added findings. This number exceeds the set limit for findings to be shown as individual \
			comments. Please navigate to [Melnevo](%s) instead for more findings details.""";

	protected static final String TEST_GAPS_LINE_COMMENT_LIMIT_WARNING = """
			There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. \
			Please navigate to [Melnevo](%s) instead for more test gap details.""";

	/** Represents the result of a skipped voting without a time to vote. */
	private static final VotingResult SKIPPED_VOTING_WITHOUT_TIMESTAMP = new VotingResult(EVotingState.SKIPPED, null,
			Collections.emptyList());

	/** Index of the analysis state of branches. */
	protected BranchAnalysisStateIndex analysisStateIndex;

	/** The meta index of the project. */
	protected MetaIndex metaIndex;

	/** Index used to map from repositories to branches and commits. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** Index of server options. */
	protected ServerOptionIndex serverOptionIndex;

	/** {@link VotingRecord}s of the project. */
	protected VotingRecordIndex votingRecordIndex;

	/** Index of all commit descriptors. */
	protected CommitDescriptorIndex commitDescriptorIndex;

	/** DB index for tracking last external results update per project */
	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	/**
	 * Condition object which keeps track whether any external uploads are known to have been sent to Melnevo.
	 * <p>
	 * It is determined once at the start of the voting.
	 */
	private ExternalUploadsVotingCondition externalUploadsArePresentForVoting;

	/** Index of all postponed votes. */
	private PostponedVotingIndex postponedVotingIndex;

	protected CommitsOnBranchCache commitsOnBranchCache;

	/** Provides a view on the repositories and their paths using their original repository identifiers */
	protected RepositoryOriginalPathIndex.RepositoryOriginalPathView repositoryPathView;

	/** The lazily loaded commit tree. */
	private CommitTree commitTree;

	/** Name of the option for the position of the findings badge. */
	public static final String FINDINGS_BADGE_POSITION_OPTION_NAME = "Findings badge position";

	/** Explanation for the option for the position of the findings badge. */
	public static final String FINDINGS_BADGE_POSITION_OPTION_DESCRIPTION = "The position of where to display the findings badge in the pull request.";

	/**
	 * Possible positions of the findings badge, to be used by voters to choose where to put their findings reports in
	 * the discussion.
	 */
	public enum EFindingsBadgePosition {
		/** Display the findings badge at the top of the discussion. */
		TOP,

		/** Display the findings badge at the bottom of the discussion. */
		BOTTOM
	}

	/**
	 * The default position for the findings badge if not configured otherwise.
	 */
	public static final EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT = EFindingsBadgePosition.TOP;

	@Override
	public final void execute() throws StorageException {

		CommitDescriptor schedulingCommit = Objects.requireNonNull(getSchedulingCommit());
		LOGGER.debug("Executing voting trigger '{}' for commit '{}'.", this.getClass()::getSimpleName,
				() -> schedulingCommit);
		openIndexes(schedulingCommit);
		// The cache is recreated per execution so branch commit lists are not shared between runs.
		commitsOnBranchCache = new CommitsOnBranchCache(commitDescriptorIndex);

		ProjectIndex projectIndex = openGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		ProjectInfo projectInfo = projectIndex.resolveProject(getProjectId());

		VotingRecorder recorder = new VotingRecorder(projectInfo.getPrimaryPublicId(), votingRecordIndex,
				repositoryLogIndex, externalResultsPartitionLastUpdateIndex, schedulingCommit);
		// The recorder stores the result or the thrown voting exception of the whole voting run.
		recorder.record(() -> execute(schedulingCommit));
	}

	/**
	 * @return The connector interface type
	 */
	abstract protected ERepositoryConnector getRepositoryConnector();

	protected abstract MergeRequest getMergeRequest(VOTING_INPUT votingInput);

	/**
	 * Returns all Melnevo commit tree nodes which may contain <em>votable</em> changes for the given merge request.
	 * <p>
	 * These nodes will be used by {@link #calculateTimeToVote} to determine the time to vote for the affected merge
	 * request. Implementations may use {@link #getCommitTree} to select the candidates to return here.
	 */
	protected abstract List<CommitTreeNode> getCommitTreeNodes(VOTING_INPUT votingInput) throws StorageException;

	/**
	 * Calculates the time to vote for the given merge request (considering all {@link CommitTreeNode}s provided by
	 * {@link #getCommitTreeNodes(IVotingInput)}).
	 *
	 * <p>
	 * The implementation considers the most recent vote on the merge request (or its creation date), the voting
	 * relevant changes to the merge request after that vote, as well as the earliest discovered commit tree node on
	 * the source branch since that vote.</p>
	 *
	 * <p><b>Note:</b> If the earliest such commit tree node contains a commit that is not a code commit, the time to
	 * vote is the difference of the current time and the discovery time of that node.</p>
	 */
	@VisibleForTesting
	public long calculateTimeToVote(VOTING_INPUT votingInput) throws StorageException {
		MergeRequest currentMergeRequest = getMergeRequest(votingInput);
		LOGGER.debug("Calculating time to vote for merge request with ID {}.", currentMergeRequest.identifier);
		long latestVote = getTimestampOfLatestVoteOrCreationDate(currentMergeRequest);
		LOGGER.debug("Timestamp of latest vote or creation date of merge request: {}", latestVote);

		List<CommitTreeNode> commitTreeNodes = getCommitTreeNodes(votingInput);
		// getCommitTreeNodes is expected to return the list already loaded while the voting input
		// was calculated.
		CCSMAssert.isNotNull(commitTreeNodes, "List should not be null as we lazy loaded it during voting input calculation.");

		// We need to find the oldest commit tree node on the source branch that may update the voting
		Optional<CommitTreeNode> earliestVotableNode = commitTreeNodes.stream()
				.filter(node -> node.getBranchName().equals(currentMergeRequest.sourceBranch))
				.filter(node -> node.getDiscoveryTimestamp() >= latestVote)
				.min(Comparator.comparingLong(CommitTreeNode::getDiscoveryTimestamp));

		// The end of the measured interval is taken once so both branches below measure against
		// the same current time.
		long timeToVoteEnd = DateTimeUtils.now().toEpochMilli();
		// Long.MAX_VALUE stands for "no votable node" so the later min ignores it.
		long earliestVotableChange = earliestVotableNode.map(CommitTreeNode::getDiscoveryTimestamp).orElse(
				Long.MAX_VALUE);

		LOGGER.debug("The oldest commit tree node which needs to be voted on has a timestamp of {}", earliestVotableChange);

		if (earliestVotableNode.isPresent()) {
			CommitTreeNode commitTreeNode = earliestVotableNode.get();
			LOGGER.debug("The oldest commit tree node we vote for is {}", commitTreeNode);
			RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(
					commitTreeNode.getCommitDescriptorWithOriginalTimestamp());

			// A null entry or a node made only of code commits falls through to the general
			// calculation.
			if (entry != null && entry.getCommitTypes().stream().anyMatch(type -> type != ECommitType.CODE_COMMIT)) {
				// The oldest commit tree node which needs to be voted on was updated with a non-code commit (e.g. an
				// upload), so the time to vote is measured from its discovery.
				long timeToVote = timeToVoteEnd - commitTreeNode.getDiscoveryTimestamp();
				LOGGER.debug("The oldest commit tree node which needs to be voted on was updated with a non-code "
						+ "commit. We report a time to vote of {} ms, which is the difference of the current time and "
						+ "the time of discovery for the upload.", timeToVote);
				return timeToVote;
			}
		}

		return calculateTimeToVote(
				currentMergeRequest, latestVote, timeToVoteEnd, earliestVotableChange);
	}

	/**
	 * Computes time to vote as now minus the earlier of the last relevant update and the earliest
	 * votable node discovery. Example: latest vote at 1000, merge request changes at 900, 1200 and
	 * 1500, earliest votable node at 1100, now 2000: the oldest change at or after 1000 is 1200,
	 * the last relevant update is max(1000, 1200) = 1200, the start is min(1200, 1100) = 1100, and
	 * the result is 900.
	 */
	private static long calculateTimeToVote(
			MergeRequest currentMergeRequest, long latestVote, long timeToVoteEnd, long earliestVotableChange) {
		// Changes before the latest vote are ignored; with no change at or after it the value
		// falls back to the latest vote itself, so the max below never drops under the latest
		// vote.
		long latestMergeRequestUpdate = currentMergeRequest.votingRelevantChangeTimestamps.stream()
				.mapToLong(Long::longValue)
				// Find the oldest change that happened after our latest vote. If none was found, simply fall back to
				// the time of our latest vote.
				.filter(l -> l >= latestVote).min().orElse(latestVote);
		long lastRelevantUpdate = Math.max(latestVote, latestMergeRequestUpdate);
		LOGGER.debug("The latest update to the merge request was recorded at {}. This is the maximum value of our "
				+ "latest vote and the latest change to the merge request.", lastRelevantUpdate);
		// When no votable node exists the earliest change is Long.MAX_VALUE, so the min always
		// picks the last relevant update.
		long timeToVoteStart = Math.min(lastRelevantUpdate, earliestVotableChange);
		long timeToVote = timeToVoteEnd - timeToVoteStart;
		LOGGER.debug("The earliest time we could have voted on this merge request was {}. This is the minimum value "
				+ "of the last update to the merge request/our latest vote AND the discovery time of the earliest "
				+ "commit we vote on. We report a time to vote of {}", timeToVoteStart, timeToVote);
		return timeToVote;
	}

	/**
	 * Returns the timestamp of the latest vote for the merge request's source branch or - if not yet voted -
	 * the MR's creation timestamp or - if not available - {@code -1}.
	 */
	private long getTimestampOfLatestVoteOrCreationDate(MergeRequest currentMergeRequest) throws StorageException {
		VotingRecord latestVotingRecord = votingRecordIndex.getNewestRecordForBranch(
				currentMergeRequest.sourceBranch);
		// Only UNVOTED records may lack a timestamp; any other state without one is treated as a
		// broken invariant.
		if (latestVotingRecord.state != EVotingState.UNVOTED) {
			return latestVotingRecord.getTimestamp().orElseThrow(() -> new AssertionError(
					"All VotingRecords which are not " + EVotingState.UNVOTED.name() +
							" should have a voting timestamp."));
		}
		// With neither a vote nor a creation date the start is -1, so every non-negative discovery
		// timestamp and change counts as after the latest vote.
		return requireNonNullElse(currentMergeRequest.getCreatedAt(), -1L);
	}

	/**
	 * Computes the voting result for the given scheduling commit, based on the latest relevant log entries on its
	 * branch.
	 */
	private VotingResult execute(CommitDescriptor schedulingCommit)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		skipVotingIfPossible(schedulingCommit);

		// A commit can potentially belong to multiple repositories (= repositoryLogEntry), so all relevant entries
		// are considered.
		List<RepositoryLogEntryAggregate> latestRelevantEntries = getLatestRelevantLogEntriesOnBranch(schedulingCommit);
		LOGGER.debug("Candidate commits for voting on {}: {}", schedulingCommit, latestRelevantEntries);
		// An empty result only occurs when the branch has no commits at all, for example during a
		// rollback.
		if (latestRelevantEntries.isEmpty()) {
			LOGGER.debug("No analyzed commits found for voting on {}. This may happen during a rollback.",
					schedulingCommit);
			throw VotingException.Skipped.notYetAnalyzed(schedulingCommit);
		}

		VotingResult state = computeVotingStateForCommit(schedulingCommit, latestRelevantEntries);
		LOGGER.debug("Final voting state for commit {}: {}", jobDescriptor.getSchedulingCommit(), state);
		return state;
	}

	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit)
			throws StorageException, VotingException {
		boolean commitIsRelevantForVoting = VotingRequirementsChecker.isCommitRelevantForVoting(schedulingCommit);
		// Both the generic requirement and the subclass hook must accept the commit, and the
		// branch must not be excluded; every other case is skipped as irrelevant.
		if (commitIsRelevantForVoting && isRelevantCommit(schedulingCommit)) {
			if (isExcludedSourceBranch(schedulingCommit.getBranchName())) {
				throw VotingException.Skipped.irrelevantCommit(schedulingCommit);
			}
			// commit is relevant, we can continue with the voting
			return;
		}

		throw VotingException.Skipped.irrelevantCommit(schedulingCommit);
	}

	/** Returns whether the source branch corresponds to a branch we should not vote on. */
	private static boolean isExcludedSourceBranch(@NonNull String branchName) {
		// With the system property unset no branch is excluded.
		Boolean canSkip = MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getValue()
				.map(excludedBranches -> excludedBranches.contains(branchName))
				.orElse(false);
		if (canSkip) {
			LOGGER.info("Skipping to vote because the branch of the currently analyzed commit is excluded by the " +
							"system property {}.",
					MelnevoSystemProperties.EXCLUDED_MERGE_REQUEST_SOURCE_BRANCHES.getName()
			);
		}
		return canSkip;
	}

	private VotingResult computeVotingStateForCommit(CommitDescriptor schedulingCommit,
			List<RepositoryLogEntryAggregate> latestRelevantEntries)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// The first entry that yields a non-skipped voting state determines the result. Voting exceptions of the
		// other entries are only thrown if no entry yields such a state.
		ArrayList<VotingException> votingExceptions = new ArrayList<>();
		// Entries come most recent first, so the newest repository entry yielding a non-skipped
		// state wins and later entries are not evaluated.
		for (RepositoryLogEntryAggregate latestLogEntry : latestRelevantEntries) {
			try {
				VotingResult state = getVotingStateForLogEntry(schedulingCommit, latestLogEntry);
				if (state.votingState() != EVotingState.SKIPPED) {
					return state;
				}
			} catch (VotingException votingException) {
				// Exceptions are collected rather than rethrown so the remaining entries still get
				// a chance to produce a real vote.
				votingExceptions.add(votingException);
			}
		}

		// Reached only when every entry was skipped or failed; skipped entries without an
		// exception lead to a plain SKIPPED result.
		throwAccumulatedExceptionsIfNotEmpty(votingExceptions);
		return new VotingResult(EVotingState.SKIPPED, null, Collections.emptyList());
	}

	/**
	 * If the collection is not empty: throws the last exception, with all earlier exceptions added (transitively) as
	 * suppressed exceptions.
	 */
	private static <T extends Exception> void throwAccumulatedExceptionsIfNotEmpty(Collection<T> exceptions) throws T {
		// Each later exception takes the earlier one as suppressed, so the last one thrown carries
		// the whole chain; with one exception it is thrown unchanged and with none nothing
		// happens.
		Optional<T> accumulatedException = exceptions.stream().reduce((earlierException, laterException) -> {
			laterException.addSuppressed(earlierException);
			return laterException;
		});
		if (accumulatedException.isPresent()) {
			throw accumulatedException.get();
		}
	}

	private VotingResult getVotingStateForLogEntry(CommitDescriptor schedulingCommit,
			RepositoryLogEntryAggregate latestLogEntry)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		Optional<ConnectorConfiguration> connector = getVotingConnector(latestLogEntry);
		if (connector.isEmpty()) {
			LOGGER.debug(() -> "Not using commit " + latestLogEntry + " for voting on " +
					jobDescriptor.getSchedulingCommit() + " as no voting connector was found!");
			return SKIPPED_VOTING_WITHOUT_TIMESTAMP;
		}

		SchedulingParameters schedulingParameters = initSchedulingParameters(schedulingCommit, latestLogEntry,
				connector.get());
		return processLatestCommitForRepository(schedulingParameters);
	}

	private SchedulingParameters initSchedulingParameters(CommitDescriptor schedulingCommit,
			RepositoryLogEntryAggregate latestLogEntry, ConnectorConfiguration connector) throws StorageException {
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(serverOptionIndex),
				getPrimaryPublicId(), schedulingCommit.toUnresolvedCommitDescriptor());
		return new SchedulingParameters(schedulingCommit, latestLogEntry, connector, linkProvider);
	}

	/**
	 * Checks if the commit belongs to a configured voting repository. If it matches a configured repository, this
	 * repository is returned. Otherwise, an {@link Optional#empty()} is returned.
	 */
	protected Optional<ConnectorConfiguration> getVotingConnector(@Nullable RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		// A commit without a repository log entry has no connector and is not voted on.
		if (repositoryLogEntry == null) {
			// ignore commit, there is no corresponding entry in the RepositoryLogIndex.
			return Optional.empty();
		}

		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils.getRepositoryConnectors(metaIndex,
				getRepositoryConnector());

		// The project must configure at least one connector of this voter's type; entries match a
		// connector by identifier and any match is used.
		CCSMAssert.isFalse(relevantVotingConnectors.isEmpty(),
				() -> "Unable to find voting connector of type " + getRepositoryConnector() + " in project configuration.");
		return relevantVotingConnectors.stream()
				.filter(connector -> repositoryLogEntry.containsConnectorIdentifier(connector.getIdentifier()))
				.findAny();
	}

	/** Opens all indexes required for the voting. */
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// External result updates are read as of the scheduling commit, so later uploads do not
		// influence this vote.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
				schedulingCommit.getTimestamp());

		externalResultsPartitionLastUpdateIndex = openIndexInProject(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		analysisStateIndex = openIndexInProject(BranchAnalysisStateIndex.class);
		commitDescriptorIndex = openIndexInProject(CommitDescriptorIndex.class);
		metaIndex = openIndexInProject(MetaIndex.class);
		repositoryLogIndex = openIndexInProject(RepositoryLogIndex.class);
		serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		ProjectStorageSystem projectStorage = openProjectStorageSystem();

		// Voting records and postponed votes are opened without history access, so they are read
		// in their latest state.
		votingRecordIndex = projectStorage.openProjectIndex(VotingRecordIndex.class, null);
		// Whether external uploads exist is determined once here and reused by every requirements
		// check in this run.
		externalUploadsArePresentForVoting = new ExternalUploadsVotingCondition(projectStorage, schedulingCommit);
		postponedVotingIndex = projectStorage.openProjectIndex(PostponedVotingIndex.class, null);
	}

	/**
	 * Returns whether the given commit is relevant for this voter. This does not check whether the entry belongs to the
	 * same repository. The default implementation will just return {@code true}.
	 */
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		return true;
	}

	/**
	 * Determines the latest commits on the given {@link CommitDescriptor}'s branch that are relevant for voting, the
	 * most recent first. Returns an empty list if there are no commits on the branch. If there are commits, but none
	 * of them is relevant, the {@link Skipped} exception for the last checked commit is thrown.
	 */
	private List<RepositoryLogEntryAggregate> getLatestRelevantLogEntriesOnBranch(
			CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		List<CommitDescriptor> commitsOnBranch = commitsOnBranchCache.getCommitsOnBranchFromCache(
				schedulingCommit.getBranchName());
		if (commitsOnBranch.isEmpty()) {
			return Collections.emptyList();
		}

		Skipped skipException = null;

		// All commits on the branch are checked to make sure we consider all repository identifiers.
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commitsOnBranch);
		List<RepositoryLogEntryAggregate> latestRelevantCommitOnBranchByRepositoryIdentifier = new ArrayList<>();

		// The index lookup returns entries aligned by position with commitsOnBranch, so both lists
		// are read with the same index.
		for (int i = 0; i < commitsOnBranch.size(); i++) {
			CommitDescriptor commit = commitsOnBranch.get(i);
			RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogEntries.get(i);
			// A commit newer than the scheduling commit is excluded; the exception only survives
			// if no commit at all qualifies, and then the reason of the last checked commit is the
			// one thrown.
			if (commit.getTimestamp() > schedulingCommit.getTimestamp()) {
				skipException = VotingException.Skipped.moreRecentCommitsOnBranch(schedulingCommit);
			} else if (repositoryLogEntry == null) {
				skipException = VotingException.Skipped.repositoryLogEntryMissing(schedulingCommit);
			} else if (!isRelevantLogEntry(repositoryLogEntry)) {
				skipException = VotingException.Skipped.noMergeRequestExists(schedulingCommit);
			} else {
				latestRelevantCommitOnBranchByRepositoryIdentifier.add(repositoryLogEntry);
			}
		}
		if (latestRelevantCommitOnBranchByRepositoryIdentifier.isEmpty()) {
			// Cannot be null here, because the branch list is non-empty and every excluded commit
			// sets an exception.
			throw requireNonNull(skipException);
		}

		// Entries were collected in branch order; the reversal yields the most recent first as the
		// callers expect.
		return latestRelevantCommitOnBranchByRepositoryIdentifier.reversed();
	}

	/**
	 * Returns whether the given log entry is relevant for this voter. Can be used eg. to filter if a log entry belongs
	 * to a commit with a merge request or was pushed to a main or release branch.
	 */
	protected abstract boolean isRelevantLogEntry(RepositoryLogEntryAggregate logEntry) throws StorageException;

	/**
	 * Performs the voting based on the given scheduling parameters and voting input and returns the resulting
	 * {@link EVotingState}.
	 * <p>
	 * This is only called after all voting requirements have been checked successfully.
	 *
	 * @throws VotingException A vote exception denotes a failed voting or a message with information why voting has not
	 *                         been triggered.
	 */
	protected abstract EVotingState performVoting(SchedulingParameters schedulingParameters, VOTING_INPUT votingInput)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException;

	/**
	 * Calculates the {@link IVotingInput} based on the given parameters.
	 *
	 * @return The merge request and the voting input to use in {@link #performVoting}
	 */
	protected abstract Pair<MergeRequest, VOTING_INPUT> calculateVotingInput(
			SchedulingParameters schedulingParameters) throws VotingException, StorageException;

	/** Persists the given {@link IVotingInput}. */
	protected abstract void persistVotingInput(VOTING_INPUT votingInput) throws StorageException, VotingException;

	/** Returns whether the given commit is <b>not</b> the latest commit on its branch. */
	public static boolean isNotLatestCommitOnBranch(CommitDescriptor schedulingCommit,
			CommitTree commitTree) {
		// Throws if the branch has no revision in the tree; callers must only pass commits whose
		// branch is in it.
		String latestRevision = commitTree.getLatestContainedRevisionForBranch(schedulingCommit.getBranchName())
				.orElseThrow();
		ICommitTreeNode node = requireNonNull(commitTree.getNodeByRevision(new CommitTreeRevision(latestRevision,
				schedulingCommit.getBranchName())));
		// True when the branch head is newer than the scheduling commit, meaning a later vote will
		// follow.
		return node.getAdjustedTimestamp().orElseThrow() > schedulingCommit.getTimestamp();
	}

	/**
	 * Returns the commit tree of the given connector's repository.
	 * <p>
	 * The commit tree is lazy loaded on initial access and cached afterwards.
	 */
	protected final CommitTree getCommitTree(ConnectorConfiguration repositoryConnectionContext)
			throws StorageException {
		// The first loaded tree is reused for all later calls, even for another connector.
		if (commitTree != null) {
			return this.commitTree;
		}

		String commitTreeIndexName = CommitTreeIndex.getIndexNameForRepository(repositoryConnectionContext.getIdentifier());
		CommitTreeIndex commitTreeIndex = openNamedIndexInProject(commitTreeIndexName, CommitTreeIndex.class, null);

		this.commitTree = commitTreeIndex.loadTree();
		return this.commitTree;
	}

	/** Parameters for the commit to be used for voting. */
	@VisibleForTesting
	public record SchedulingParameters(
			CommitDescriptor schedulingCommit,
			RepositoryLogEntryAggregate latestLogForConnector,
			ConnectorConfiguration connector,
			MelnevoCommitLinkProvider linkProvider) {

		public HistoryAccessOption getHistoryAccessOption() {
			return HistoryAccessOption.readTimestamp(schedulingCommit.getBranchName(),
					schedulingCommit.getTimestamp());
		}
	}

	/**
	 * Hook run before the voting input is calculated; the default does nothing.
	 */
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException,
			ServiceCallException {
	}

	/** Checks all voting requirements. */
	private void checkVotingRequirements(SchedulingParameters schedulingParams,
			MergeRequestIdentifier mergeRequestIdentifier, BuildCompletenessStatus buildCompletenessStatus)
			throws VotingException {
		CommitDescriptor commit = schedulingParams.schedulingCommit;
		try {
			VotingRequirementsChecker votingRequirementsChecker = new VotingRequirementsChecker(getPrimaryPublicId(),
					indexLayer.openGlobalStorageSystem(),
					indexLayer.openProjectStorageSystem(getProjectId()));
			// The job parameter is parsed as a boolean; a missing or non-"true" value gives false.
			votingRequirementsChecker.checkVotingRequirements(Boolean.parseBoolean(jobDescriptor.getParameter()),
					commit, mergeRequestIdentifier, schedulingParams.connector,
					schedulingParams.latestLogForConnector.getCommit(), buildCompletenessStatus,
					externalUploadsArePresentForVoting);
		} catch (StorageException e) {
			// Storage failures during the check are reported as a voting error for this commit.
			throw new VotingException.Error(commit, e);
		}
	}

	/** Handles voting exceptions that needs to be acted upon before rethrowing */
	protected void handleVotingException(
			SchedulingParameters schedulingParameters, MergeRequest votedMergeRequest, VotingException e
	) throws ExecutionCanceledException {
		// by default, do nothing
	}

	/** Returns the build completeness status for the given voting input. */
	protected BuildCompletenessStatus getBuildCompletenessStatus(VOTING_INPUT votingInput) {
		// By default no build completeness information and no build jobs are reported.
		return new BuildCompletenessStatus(false, Collections.emptyList());
	}

	/**
	 * Calculates and persists the voting input and performs the voting, if all requirements are fulfilled.
	 * <p>
	 * Steps:
	 * <ul>
	 * <li>Calculate {@link IVotingInput}</li>
	 * <li>Persist {@link IVotingInput}</li>
	 * <li>Calculate the time to vote (see {@link #calculateTimeToVote})</li>
	 * <li>Check requirements (see {@link VotingRequirementsChecker#checkVotingRequirements})</li>
	 * <li>Vote for merge request</li>
	 * </ul>
	 *
	 * @throws VotingException A vote exception denotes a failed voting or a message with information why voting has not
	 *                         been triggered.
	 */
	private VotingResult processLatestCommitForRepository(SchedulingParameters schedulingParameters)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		verifyNotCanceled();
		// The path view is replaced for every processed repository entry, because it depends on
		// the connector and commit.
		repositoryPathView = openIndexInProject(RepositoryOriginalPathIndex.class,
				HistoryAccessOption.readTimestamp(schedulingParameters.schedulingCommit.getBranchName(),
						schedulingParameters.schedulingCommit.getTimestamp()))
				.createView(schedulingParameters.connector.getIdentifier());

		initializeForSchedulingParameters(schedulingParameters);
		Pair<MergeRequest, VOTING_INPUT> mergeRequestAndVoting = calculateVotingInput(schedulingParameters);
		VOTING_INPUT votingInput = mergeRequestAndVoting.getSecond();

		// The voting input is always persisted, even if the voting itself fails the requirements check.
		persistVotingInput(votingInput);
		// Time to vote is calculated before voting, so it reflects the state before this vote is
		// recorded.
		Long timeToVote = calculateTimeToVote(votingInput);

		BuildCompletenessStatus buildCompletenessStatusAndBuildJobs = getBuildCompletenessStatus(votingInput);
		IMergeRequestStatisticsCollector mergeRequestROILogger = IMergeRequestStatisticsCollector.create(
				getIndexLayer(),
				getProjectId(),
				votingInput);
		MergeRequestIdentifier identifier = mergeRequestAndVoting.getFirst().identifier;
		try {
			checkVotingRequirements(schedulingParameters, identifier, buildCompletenessStatusAndBuildJobs);
			// performVoting must only be called after all other requirements have been checked.
			EVotingState votingState = performVoting(schedulingParameters, votingInput);
			mergeRequestROILogger.logVote(votingState);
			return new VotingResult(votingState, timeToVote, buildCompletenessStatusAndBuildJobs.relevantBuildJobs());
		} catch (VotingException e) {
			// The time to vote is attached to failed or skipped votes as well, so they carry it in
			// their record.
			e.getRecord().setTimeToVote(timeToVote);
			mergeRequestROILogger.logVotingException(e);
			// Cleanup hook failures are only logged, so the original voting exception is still
			// rethrown.
			onVotingException(schedulingParameters, mergeRequestAndVoting.getFirst(), e);
			throw e;
		} finally {
			// The postponed vote for this merge request is removed whether voting succeeded, was
			// skipped or failed.
			postponedVotingIndex.removePostponedVote(identifier);
		}
	}

	private void onVotingException(
			SchedulingParameters schedulingParameters, MergeRequest votedMergeRequest, VotingException e) {
		try {
			handleVotingException(schedulingParameters, votedMergeRequest, e);
		} catch (ExecutionCanceledException ex) {
			// Cancellation inside the handler is not propagated, so the voting exception is never
			// masked.
			LOGGER.error(INTERACTION,
					"Voting exception handler failed. Some state on the external system was probably not cleaned up.",
					ex);
		}
	}

	/** Creates the review comment engine parameters for the given commit. */
	protected ReviewCommentEngineParameters createReviewCommentTriggerParameters(CommitDescriptor commit)
			throws StorageException {
		return ReviewCommentEngineParameters.create(commit, openProjectStorageSystem());
	}

	protected ReviewCommentResolutionReasonParameters createReviewCommentResolutionReasonParameters(
			CommitDescriptor commitDescriptor) throws StorageException {
		return ReviewCommentResolutionReasonParameters.create(BaseUrlOption.getBaseUrl(serverOptionIndex),
				getPrimaryPublicId(), commitDescriptor, openProjectStorageSystem(),
				indexLayer.openGlobalStorageSystem());
	}

	public static void logCommentedFindingsForCommit(CommitDescriptor sourceCommit,
			List<TrackedFinding> commentedFindings) {
		LOGGER.info(INTERACTION, () -> "Commenting the following findings for " + sourceCommit + ":\n" + commentedFindings
				.stream().map(TrackedFinding::toStringWithId).collect(Collectors.joining("\n")));
	}

	public static void logCommentedAlertsForCommit(CommitDescriptor sourceCommit, CommitAlerts commitAlerts) {
		LOGGER.info(INTERACTION, () -> "Commenting the following alerts for " + sourceCommit + ":\n" + commitAlerts.getCommitAlerts()
				.stream().map(CommitAlert::getMessage).collect(Collectors.joining("\n")));
	}

	protected static void logCommentedTestGapsForCommit(CommitDescriptor sourceCommit,
			List<AssessedMethodData> untestedMethods) {
		LOGGER.info(INTERACTION, () -> "Commenting the following test gaps for " + sourceCommit + ":\n" + untestedMethods
				.stream().map(AssessedMethodData::getMethodName).collect(Collectors.joining(",")));
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the stores read directly by this trigger to those of the base trigger.
		return CollectionUtils.unionSet(super.getReadStores(), asHashSet("repository-log",
				"external-results-partition-last-update", "_meta"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Voting results are written to the voting records store.
		return CollectionUtils.unionSet(super.getWriteStores(), asHashSet("voting-records"));
	}
}
