/*
 * Casts a Gerrit vote after a finding flagging (blacklist) event on a Gerrit branch, and records
 * that vote. The injected indexes must be in place before init builds blacklistRetriever, which
 * execute then relies on. execute applies a chain of early exits, then hands the flagging commit
 * for the scheduling commit to processBlacklistCommit. That method picks the branch's last real
 * commit and skips it if already voted on or if it is not the latest commit. executeVoting then
 * uploads through GerritAnalysisResultUploader inside a VotingRecorder. The static helpers read
 * the Gerrit connectors from the project configuration in the meta index.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.PostStepParameterInjection;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.external.ExternalUploadIndexValueRetriever;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VotingRequirementsChecker;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Determines, based on finding flagging (blacklist) events, whether a vote should be cast on the corresponding Gerrit
 * change and casts it. Votes are not repeated if a newer successful vote exists on the branch.
 */
public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Delta source over the commit tree named "finding-blacklist-commit-tree", the same named tree
	 * that findingBlacklistCommitTreeIndex reads.
	 */
	@DeltaSource.Named(index = CommitTreeIndex.class, name = "finding-blacklist-commit-tree")
	private KeyDelta commitTreeDelta;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistStagingIndex findingBlacklistStagingIndex;

	/**
	 * Commit tree of the flagging data; init passes it to the staging index so the retriever can
	 * resolve which flagging commit applies to an analysis commit.
	 */
	@IndexAccess.Named(mode = EIndexAccessMode.READ_ONLY, name = "finding-blacklist-commit-tree")
	private CommitTreeIndex findingBlacklistCommitTreeIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	/**
	 * Commit tree of the analysed branch, loaded in processBlacklistCommit to check that the vote
	 * target is still the newest commit.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_ONLY)
	private CommitTreeIndex commitTreeIndex;

	/**
	 * Null until init runs, so execute must not be reached before injection completes.
	 */
	private ExternalUploadIndexValueRetriever<FindingBlacklistCommit> blacklistRetriever;

	@PostStepParameterInjection
	/* package */ void init() {
		// Runs after parameter injection because both indexes used here are injected fields.
		blacklistRetriever = findingBlacklistStagingIndex.valueRetriever(findingBlacklistCommitTreeIndex);
	}

	@Override
	public void execute() throws StorageException {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// Non-Gerrit branches are ignored before any index lookups happen.
		if (!GerritUtils.isGerritBranch(schedulingCommit.getBranchName())) {
			return;
		}

		// In shadow mode, or without a Gerrit connector in the project configuration, nothing is
		// uploaded.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex) || !projectHasGerritConnector()) {
			return;
		}

		if (!isVotingOrCommentingEnabled()) {
			return;
		}

		AnalysisState analysisState = branchAnalysisStateIndex.getAnalysisState(schedulingCommit.getBranchName());
		// requireNonNull throws a NullPointerException if the branch has no recorded analysis
		// state, rather than silently skipping.
		if (!VotingRequirementsChecker.isVotingOrCommentingRelevantAnalysisState(Objects.requireNonNull(analysisState).getState())) {
			return;
		}

		// Look up the finding flagging commit that applies to the scheduling commit.
		Optional<FindingBlacklistCommit> findingBlacklistCommit = blacklistRetriever
				.getForAnalysisCommit(schedulingCommit);
		if (findingBlacklistCommit.isPresent()) {
			processBlacklistCommit(findingBlacklistCommit.get());
		} else {
			// With no matching flagging commit, only an error is logged and no vote is attempted.
			LOGGER.error(LoggingUtils.INTERACTION, "No finding flagging commit found for commit {}", schedulingCommit);
		}
	}

	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit)
			throws StorageException {
		// Tracks branches that already had a vote attempt in this call.
		Set<String> scheduledBranches = new HashSet<>();
		// Taken once from the flagging commit, so it is the same for every event and the set check
		// below admits only the first loop iteration.
		String branchName = findingBlacklistCommit.getCommit().getBranchName();

		/* Only the first event per branch leads to a vote attempt, so multiple events don't cause multiple vote
		 * attempts. */
		for (FindingBlacklistEvent findingBlacklistEvent : findingBlacklistCommit
				.getBlacklistEvents()) {
			if (!scheduledBranches.add(branchName)) {
				continue;
			}

			// The vote is cast on the last real commit of the branch.
			Optional<CommitDescriptor> schedulingCommit = GerritUtils
					.getLastRealCommitOnBranch(
							indexes.commitDescriptorIndex.getCommitsForBranch(branchName),
							indexes.repositoryLogIndex)
					.map(ParentedCommitDescriptor::getCommit);

			// A branch without a usable last real commit is logged and skipped.
			if (schedulingCommit.isEmpty()) {
				LOGGER.error(LoggingUtils.INTERACTION,
						"Could not find viable commit on branch of: " + branchName);
				continue;
			}

			// Don't revote if there has been a vote on the branch which is newer than the blacklist update.
			if (votingRecordIndex.isMarkedAsSuccessfullyVotedAtTimestampOrNewer(schedulingCommit.get(),
					findingBlacklistCommit.getCommit().getTimestamp())) {
				continue;
			}

			// Built from the feature flags held by the base class and passed unchanged into
			// executeVoting.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled, isIgnoreYellowFindingsForCommentsEnabled,
					isDetailedLineCommentsEnabled,
					isVotingEnabled);

			// Loaded per event, so the latest-commit check sees the current tree.
			CommitTree commitTree = commitTreeIndex.loadTree();

			// This is a return, not a continue, so the whole method stops here.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit.get(), commitTree)) {
				// Only the latest commit of a branch is voted on
				return;
			}

			/* The reason contains the event type and the blacklist timestamp or, if none is available,
			 * "No timestamp available.". */
			String reason = "Voted after finding flagging event " + findingBlacklistEvent.getType() + ": "
					+ findingBlacklistEvent.getBlacklistInfo()
					.map(FindingBlacklistInfo::getTimestamp).map(String::valueOf)
					.orElse("No timestamp available.");

			// The recorder wraps the voting lambda and receives the same reason string that
			// executeVoting logs.
			new VotingRecorder(getProjectId(), votingRecordIndex, indexes.repositoryLogIndex,
					externalResultsPartitionLastUpdateIndex, schedulingCommit.get(),
					reason).record(() -> executeVoting(findingBlacklistEvent, schedulingCommit.get(),
					gerritConfigurationParameters, reason));
		}
	}

	private VotingRecorder.VotingResult executeVoting(FindingBlacklistEvent findingBlacklistEvent,
													  CommitDescriptor schedulingCommit,
													  GerritConfigurationParameters gerritConfigurationParameters,
													  String reason) throws StorageException, VotingException {

		// One link provider, built from the server base URL and project id for the scheduling
		// commit, is shared by the comment engine and the uploader.
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(BaseUrlOption.getBaseUrl(serverOptionIndex),
				getProjectId(), schedulingCommit.toUnresolvedCommitDescriptor());

		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);

		// Throws an AssertionError if the project has more than one Gerrit connector.
		String repositoryIdentifier = getGerritRepositoryConnector(indexes.metaIndex).getIdentifier();
		ExternalAccount accountCredentials = getAccountCredentials();

		// The serialized event is passed as the uploader's second argument, and the remaining
		// literals are fixed for flagging-triggered votes.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingCommit,
				findingBlacklistEvent.serialize(), reviewLabel,
				ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName), indexes,
				reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(), null,
				gerritConfigurationParameters, linkProvider,
				accountCredentials,
				getVoteIncludeSupport(),
				repositoryIdentifier,
				reviewCommentEngine,
				false,
				null,
				null,
				false
		);

		// Performs the upload and returns the voting state that ends up in the recorded result.
		VotingRecord.EVotingState vote = gerritAnalysisResultUploader.execute();

		// Interaction log entry carrying the reason together with the account URI and repository
		// identifier.
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(reason, accountCredentials.uri, repositoryIdentifier));

		// Example: vote at 10000 ms after a flagging timestamp of 7000 gives timeToVote 3000.
		// Without blacklist info timeToVote stays null.
		long voteTime = System.currentTimeMillis();
		Optional<Long> tolerationTimestamp = findingBlacklistEvent.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp);
		Long timeToVote = null;
		if (tolerationTimestamp.isPresent()) {
			timeToVote = voteTime - tolerationTimestamp.get();
		}

		return new VotingRecorder.VotingResult(vote, timeToVote, Collections.emptyList());
	}

	private boolean projectHasGerritConnector() throws StorageException {
		// execute uses this as a guard and returns early when the list is empty.
		return !getGerritConnectors(indexes.metaIndex).isEmpty();
	}

	/**
	 * Checks the project meta index for configured Gerrit repositories and returns a single one if present. If
	 * multiple are configured, an assertion error is thrown.
	 *
	 * @return The configured {@code ConnectorConfiguration} of type {@link ERepositoryConnector#GERRIT}.
	 * @throws AssertionError if more than one Gerrit connector was found
	 */
	public static ConnectorConfiguration getGerritRepositoryConnector(MetaIndex projectMetaIndex)
			throws StorageException, AssertionError {
		// Zero, one or more connectors may come back. Only the case of more than one is rejected
		// below.
		List<ConnectorConfiguration> connectors = getGerritConnectors(projectMetaIndex);
		CCSMAssert.isFalse(connectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");
		return CollectionUtils.getAny(connectors);
	}

	/**
	 * Checks the project meta index for configured gerrit repositories and returns them.
	 *
	 * @return The configured {@code ConnectorConfiguration}s of type {@link ERepositoryConnector#GERRIT}.
	 */
	public static List<ConnectorConfiguration> getGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Filters the project's configured connectors down to those of type GERRIT.
		return config.getConnectorsByType(ERepositoryConnector.GERRIT);
	}

}
