/*
 * Votes and comments on a Gerrit change again after findings on it were flagged. execute goes on
 * only for a Gerrit branch outside shadow mode, when the project has a Gerrit connector, voting or
 * commenting is on, and the branch's analysis state is relevant. It maps the scheduling commit's
 * timestamp back to its original value and reads the flagging commit staged at that point.
 * processBlacklistCommit picks the last non-Gerrit commit on the branch and skips it if it was
 * already voted or is no longer the branch head. Otherwise VotingRecorder wraps executeVoting,
 * which uploads the result through GerritAnalysisResultUploader.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.BranchingLayerAccess;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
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
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.merge_request.voting.VotingRecorder;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.VoteSupportingGitRepositoryConnectorDescriptorBase;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

public class GerritFindingBlacklistTrigger extends GerritTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	@DeltaSource(value = CommitTreeIndex.class, indexName = "finding-blacklist-commit-tree")
	private KeyDelta commitTreeDelta;

	/** The {@link IBranchingLayer} of the {@link FindingBlacklistStagingIndex}. */
	@BranchingLayerAccess(FindingBlacklistStagingIndex.class)
	private IBranchingLayer findingBlacklistStagingBranchingLayer;

	/** {@link ServerOptionIndex} is used to read the shadow mode option. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	/**
	 * execute uses this to map the scheduling commit's timestamp back to its original value before
	 * reading the staging index.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TimestampAdjustmentIndex timestampAdjustmentIndex;

	/**
	 * Index that describes the last update time for external results from the REST
	 * API
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex;

	/**
	 * processBlacklistCommit loads the tree from this index to check that the chosen commit is
	 * still the newest on its branch.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "commit-tree")
	private CommitTreeIndex commitTreeIndex;

	@Override
	public void execute() throws StorageException {
		CommitDescriptor schedulingCommit = getSchedulingCommit();
		// Only Gerrit change branches are handled; for any other branch the trigger returns
		// without doing anything.
		if (!GerritUtils.isGerritBranch(schedulingCommit.getBranchName())) {
			return;
		}

		// In shadow mode, or when no Gerrit connector is configured, nothing is sent to Gerrit.
		if (ShadowModeOption.isShadowModeEnabled(serverOptionIndex) || !projectHasGerritConnector()) {
			return;
		}

		if (!isVotingOrCommentingEnabled()) {
			return;
		}

		AnalysisState analysisState = branchAnalysisStateIndex
				.getAnalysisState(schedulingCommit.getBranchName());
		// requireNonNull makes a branch without an analysis state fail with a NullPointerException
		// rather than be skipped; only states in VOTING_OR_COMMENTING_RELEVANT_STATES go on.
		if (!VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(Objects.requireNonNull(analysisState).getState())) {
			return;
		}

		// When the index holds no adjustment, the scheduling timestamp itself is used; for
		// example, an empty result for timestamp 1000 keeps the read at 1000.
		OptionalLong originalTimestamp = timestampAdjustmentIndex
				.getOriginalTimestamp(schedulingCommit.getBranchName(), schedulingCommit.getTimestamp());
		CommitDescriptor commitToRead = new CommitDescriptor(schedulingCommit.getBranchName(),
				originalTimestamp.orElse(schedulingCommit.getTimestamp()));
		// The staging store is opened at the branch and timestamp of commitToRead, so its commit
		// info belongs to that exact point.
		FindingBlacklistCommit findingBlacklistCommit = openFindingBlacklistStagingIndex(commitToRead,
				findingBlacklistStagingBranchingLayer)
						.getCommitInfo();
		// A null commit info means nothing was staged at that point; this is logged as an error
		// and no vote is cast.
		if (findingBlacklistCommit == null) {
			LOGGER.error(LoggingUtils.INTERACTION, "No finding flagging commit found for commit " + commitToRead);
		} else {
			processBlacklistCommit(findingBlacklistCommit);
		}
	}

	/**
	 * Casts at most one vote per call. branchName is read once from the flagging commit and never
	 * changes, so the set rejects it for every event after the first. Only the first event can
	 * lead to a vote, even if that event is skipped.
	 */
	private void processBlacklistCommit(FindingBlacklistCommit findingBlacklistCommit) throws StorageException {
		Set<String> scheduledBranches = new HashSet<>();
		String branchName = findingBlacklistCommit.getCommit().getBranchName();
		for (FindingBlacklistEvent findingBlacklistEvent : findingBlacklistCommit.getBlacklistEvents()) {
			// add returns false once the branch is in the set, so later events end here.
			if (!scheduledBranches.add(branchName)) {
				continue;
			}

			// Branch must contain a commit that is not from Gerrit to be votable
			Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils
					.getLastRealCommitOnBranch(
							indexes.commitDescriptorIndex.getCommitsForBranch(branchName), indexes.repositoryLogIndex);

			// Without a non-Gerrit commit there is nothing to vote on, so the event is logged and
			// skipped.
			if (schedulingCommit.isEmpty()) {
				LOGGER.error(LoggingUtils.INTERACTION,
						"Could not find viable commit on branch of: " + branchName);
				continue;
			}

			// No new vote is cast when the commit already has a successful vote recorded at or
			// after the flagging commit's timestamp.
			if (votingRecordIndex.isMarkedAsSuccessfullyVotedAtTimestampOrNewer(
					schedulingCommit.get(), findingBlacklistCommit.getCommit().getTimestamp())) {
				continue;
			}
			// Bundles the trigger's switches for yellow findings, detailed line comments and
			// voting so the uploader can apply them.
			GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
					isIgnoreYellowFindingsForVotesEnabled,
					isIgnoreYellowFindingsForCommentsEnabled, isDetailedLineCommentsEnabled, isVotingEnabled);

			CommitTree commitTree = commitTreeIndex.loadTree();
			// If a newer commit exists on the branch, the whole method returns, so no vote is cast
			// on an outdated commit.
			if (CommitVotingTriggerBase.isNotLatestCommitOnBranch(schedulingCommit.get(), commitTree)) {
				return;
			}
			// The reason names the event type and its flagging timestamp, or a fallback text when
			// the event has no blacklist info. The same string goes to VotingRecorder and to the
			// interaction log in executeVoting.
			String reason = "Voted after finding flagging event " + findingBlacklistEvent.getType() + ": "
					+ findingBlacklistEvent.getBlacklistInfo().map(FindingBlacklistInfo::getTimestamp)
							.map(String::valueOf).orElse("No timestamp available.");
			// record is given executeVoting as a callback together with votingRecordIndex, the
			// commit and the reason, and it handles the result that the callback returns.
			new VotingRecorder(getProjectId(), votingRecordIndex, indexes.repositoryLogIndex,
					externalResultsPartitionLastUpdateIndex, schedulingCommit.get(), reason)
							.record(() -> executeVoting(findingBlacklistEvent, schedulingCommit.get(),
									gerritConfigurationParameters, reason));
		}
	}

	/**
	 * Builds a link provider and a review comment engine for the commit and uploads the serialized
	 * event through GerritAnalysisResultUploader. It then logs an interaction message and returns
	 * the vote state together with the time from flagging to vote.
	 */
	private VotingRecorder.VotingResult executeVoting(FindingBlacklistEvent findingBlacklistEvent,
			ParentedCommitDescriptor schedulingCommit, GerritConfigurationParameters gerritConfigurationParameters,
			String reason) throws StorageException, VotingException {
		MelnevoCommitLinkProvider linkProvider = new MelnevoCommitLinkProvider(
				BaseUrlOption.getBaseUrl(serverOptionIndex), getProjectId(),
				schedulingCommit);

		ReviewCommentEngine reviewCommentEngine = createReviewCommentEngine(schedulingCommit, linkProvider);

		// getGerritRepositoryConnector asserts there is a single Gerrit connector, so a project
		// with two of them fails here.
		String repositoryIdentifier = getGerritRepositoryConnector(indexes.metaIndex).getIdentifier();
		ExternalCredentials accountCredentials = getAccountCredentials();

		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingCommit,
				findingBlacklistEvent.serialize(),
				reviewLabel,
				ERestClientAuthenticationMode.fromId(restClientAuthenticationModeName),
				indexes, reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(), null,
				gerritConfigurationParameters, linkProvider,
				accountCredentials, getVoteIncludeSupport(), repositoryIdentifier, reviewCommentEngine, false,
				null, null, false);
		// The uploader's result is the vote state passed back to VotingRecorder.
		VotingRecord.EVotingState vote = gerritAnalysisResultUploader.execute();
		LOGGER.info(LoggingUtils.INTERACTION,
				new InteractionLogMessage(reason, accountCredentials.uri, repositoryIdentifier));
		long voteTime = System.currentTimeMillis();

		Optional<Long> tolerationTimestamp = findingBlacklistEvent.getBlacklistInfo()
				.map(FindingBlacklistInfo::getTimestamp);

		// timeToVote stays null when the event has no blacklist info; for example, a flag at 1000
		// and a vote at 4000 give 3000.
		Long timeToVote = null;
		if (tolerationTimestamp.isPresent()) {
			timeToVote = voteTime - tolerationTimestamp.get();
		}
		return new VotingRecorder.VotingResult(vote, timeToVote, Collections.emptyList());
	}

	/**
	 * The store is opened through readTimestamp for the commit's branch and timestamp, so the
	 * index reflects the state at that commit.
	 */
	private static FindingBlacklistStagingIndex openFindingBlacklistStagingIndex(CommitDescriptor currentCommit,
			IBranchingLayer findingBlacklistStagingBranchingLayer) throws StorageException {
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(currentCommit.getBranchName(),
				currentCommit.getTimestamp());
		return new FindingBlacklistStagingIndex(findingBlacklistStagingBranchingLayer.openStore(historyAccessOption));
	}

	/**
	 * True when the project configuration lists at least one connector under the Gerrit
	 * connector's readable name.
	 */
	private boolean projectHasGerritConnector() throws StorageException {
		return !getGerritConnectors(indexes.metaIndex).isEmpty();
	}

	/**
	 * @return the gerrit connector of a project using the Gerrit repository
	 *         connector.
	 */
	public static ConnectorConfiguration getGerritRepositoryConnector(MetaIndex projectMetaIndex)
			throws StorageException, AssertionError {
		List<ConnectorConfiguration> connectors = getGerritConnectors(projectMetaIndex);
		// A project with more than one Gerrit connector fails this assertion; otherwise getAny
		// picks from the list, which then has at most one entry.
		CCSMAssert.isFalse(connectors.size() > 1,
				"Only ever works for a single gerrit connector per project. Using more than one is not supported.");
		return CollectionUtils.getAny(connectors);
	}

	/**
	 * @return all gerrit connectors of a project using the Gerrit repository
	 *         connector.
	 */
	public static List<ConnectorConfiguration> getGerritConnectors(MetaIndex projectMetaIndex)
			throws StorageException {
		// Connectors are matched by the readable name of the GERRIT connector type, not by
		// identifier.
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		return config.getConnectorsByName(ERepositoryConnector.GERRIT.getReadableName());
	}
}
