/*
 * Decides which Gerrit patch set commits get a vote, then computes and uploads their finding
 * results. isRelevantCommit keeps only commits on the newest patch set of a change, and drops
 * commits that carry finding exclusions. calculateVotingInput reads the connector options, builds
 * the review comment engine and index parameters, and looks up the findings index of the last
 * older patch set that was voted on. It hands all of this to a GerritAnalysisResultUploader, which
 * computes the input. persistVotingInput and performVoting reuse that uploader from the
 * VotingInput record. calculateVotingInput stores the connector field, which getCommitTreeNodes
 * reads later, so calculation must run first.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
import com.melnevo.index.external.update.EExternalUploadType;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.IVotingInput;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.jspecify.annotations.Nullable;

/**
 * Triggers uploading the finding list that should be shown on a patch set in Gerrit.
 * <p>
 * More precisely, i.e. if there is a change {@code A} including the patch sets {@code A1} and {@code A2}, where
 * {@code A2} is a later patch set,
 * both may be subjects upon which the corresponding upload task is triggered, but only findings that are issues in {@code A2} will be calculated.
 * </p>
 */
public class GerritAnalysisResultUploadTrigger extends
		CommitVotingTriggerBase<GerritAnalysisResultUploadTrigger.VotingInput> {

	/**
	 * Null until calculateVotingInput stores the scheduling connector; getCommitTreeNodes asserts
	 * that it has been set.
	 */
	private @Nullable ConnectorConfiguration connector;

	@Override
	protected ERepositoryConnector getRepositoryConnector() {
		return ERepositoryConnector.GERRIT;
	}

	@Override
	protected Pair<MergeRequest, VotingInput> calculateVotingInput(SchedulingParameters schedulingParams)
			throws StorageException, VotingException {
		// Non-Gerrit branches are rejected with a skip exception before the connector field is
		// touched, so it keeps any earlier value.
		if (!GerritUtils.isGerritBranch(schedulingParams.schedulingCommit().getBranchName())) {
			throw GerritVotingSkippedException.notAGerritBranch(schedulingParams.schedulingCommit());
		}
		// Stored on the instance because getCommitTreeNodes receives only the VotingInput, not the
		// scheduling parameters.
		connector = schedulingParams.connector();

		Optional<ExternalAccount> externalAccountOption = getGerritExternalAccount(connector, indexLayer);
		// A missing account aborts with an error rather than a skip, so such runs show up as
		// failures.
		if (externalAccountOption.isEmpty()) {
			throw new VotingException.Error(schedulingParams.schedulingCommit(), "Gerrit account credentials not " +
					"found");
		}
		ExternalAccount externalAccount = externalAccountOption.get();
		// The four flags are read from the connector once, in constructor order: ignore yellow for
		// votes, ignore yellow for comments, detailed line comments, voting.
		GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(connector),
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForCommentsEnabled(connector),
				CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(connector),
				CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(connector)
		);

		ReviewCommentEngineParameters reviewCommentTriggerParameters =
				createReviewCommentTriggerParameters(schedulingParams.schedulingCommit());
		// The clustering strategy and the comment engine share one parameter object, so both see
		// the same tracked findings index.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				CcpIntegrationFeatureEnablements.isCommentAggregationEnabled(connector),
				reviewCommentTriggerParameters
		);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView, schedulingParams.schedulingCommit(),
				schedulingParams.linkProvider());

		// Null when no older voted patch set is in live analysis; throws if a patch set newer than
		// the scheduling commit's exists.
		TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex =
				getTrackedFindingsByIdIndexForLatestVotedPatchSet(
						GerritUtils.parseGerritBranch(schedulingParams.schedulingCommit().getBranchName()),
						schedulingParams.schedulingCommit());

		GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);
		// The uploader gets both the current tracked findings index and the one from the previous
		// voted patch set, so it can relate findings across patch sets.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
				schedulingParams.schedulingCommit(), jobDescriptor.getParameter(),
				getReviewLabel(connector),
				getRestClientAuthenticationMode(connector),
				indexes,
				reviewCommentTriggerParameters.getTrackedFindingsByIdIndex(), latestVotedPatchSetFindingsIndex,
				gerritConfigurationParameters,
				schedulingParams.linkProvider(),
				externalAccount,
				VotingConnectorUtils.getOnFileVoteIncludeExcludePatterns(connector),
				connector.getIdentifier(), reviewCommentEngine,
				CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector),
				getIndexLayer(),
				getProjectId(),
				CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(schedulingParams.connector())
		);

		GerritVotingInput votingInput = gerritAnalysisResultUploader.calculateVotingInput();
		return Pair.createPair(votingInput.mergeRequest,
				new VotingInput(gerritAnalysisResultUploader, gerritAnalysisResultUploader.calculateVotingInput()));
	}

	/**
	 * Get the {@link TrackedFindingsByIdIndex} for the most recent older patch set of the same change as the given
	 * patch set which has been voted on and is in live analysis.
	 *
	 * @return the {@link TrackedFindingsByIdIndex} of that patch set or {@code null} if there is none
	 * @throws VotingException.Error if a newer patch set than the given one exists
	 */
	private TrackedFindingsByIdIndex getTrackedFindingsByIdIndexForLatestVotedPatchSet(
			GerritPatchSetInfo currentPatchSet,
			CommitDescriptor schedulingCommit) throws StorageException, VotingException.Error {
		// Every patch set branch of one change starts with this prefix, which is used below to
		// gather the siblings of the current patch set.
		String changeBranchNamePrefix = currentPatchSet.getChangeBranchNamePrefix();
		CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));
		// Reverse natural order puts the greatest GerritPatchSetInfo first; the check below treats
		// that entry as the newest patch set.
		List<GerritPatchSetInfo> patchSets = commitTree.getAllKnownBranchNames().stream()
				.filter(branchName -> branchName.startsWith(changeBranchNamePrefix))
				.map(GerritUtils::parseGerritBranch)
				.sorted(Comparator.reverseOrder())
				.toList();

		// If the current patch set is not first, a newer one exists, and voting on this outdated
		// patch set is aborted with an error.
		if (!currentPatchSet.equals(patchSets.get(0))) {
			throw new VotingException.Error(schedulingCommit,
					"Unexpectedly encountered newer Gerrit patch set while voting: " + patchSets.get(0));
		}

		// Starts at index 1 to skip the current patch set and walks older ones from newest to
		// oldest. Example: with patch sets 3 (current), 2 (voted, not live) and 1 (voted, live),
		// index 2 is passed over and the head index of 1 is returned.
		for (int i = 1; i < patchSets.size(); i++) {
			String gerritBranchName = patchSets.get(i).getBranchName();
			PairList<CommitDescriptor, VotingRecord> allRecordsForBranch =
					votingRecordIndex.getAllRecordsForBranch(gerritBranchName);
			// A branch qualifies only if at least one of its records is VOTED; branches with no
			// records are skipped too.
			if (allRecordsForBranch.getSecondList().stream()
					.noneMatch(votingRecord -> votingRecord.getState() == VotingRecord.EVotingState.VOTED)) {
				continue;
			}
			AnalysisState analysisState = analysisStateIndex.getAnalysisState(gerritBranchName);
			// A missing analysis state counts as not live, and the loop moves on to the next older
			// patch set.
			if (analysisState != null && analysisState.getState() == EAnalysisState.LIVE_ANALYSIS) {
				// Reads the index at the head of that older branch, not at a particular commit.
				return openIndexInProject(TrackedFindingsByIdIndex.class,
						HistoryAccessOption.readHead(gerritBranchName));
			}
		}

		// Also reached when the current patch set is the only one of its change.
		return null;
	}

	@Override
	protected void persistVotingInput(VotingInput input) throws StorageException {
		// Uses the same uploader that computed the input, so persistence matches the calculation.
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
		gerritAnalysisResultUploader.persistVotingInput(input.input());
	}

	@Override
	protected VotingRecord.EVotingState performVoting(SchedulingParameters schedulingParams, VotingInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		GerritVotingInput votingInput = input.input();
		// The comment limit is set here, just before upload, from the connector in the scheduling
		// parameters; the calculation step leaves it unset.
		votingInput.findingsCommentsLimit =
				VotingConnectorUtils.getDetailedLineCommentsLimitForFindings(schedulingParams.connector());
		GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
		return gerritAnalysisResultUploader.uploadVotingInput(votingInput);
	}

	private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams)
			throws StorageException {
		// Project storage is opened for the job's internal project id; the history access option
		// comes from the scheduling parameters.
		ProjectStorageSystem projectStorageSystem =
				indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
		return new GerritIndexParameters(projectStorageSystem, globalStorageSystem,
				schedulingParams.getHistoryAccessOption(), getParallelTaskExecutor());
	}

	@Override
	protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
		String branchName = commit.getBranchName();
		// First of three checks, ordered from cheapest to costliest: branch name, repository log
		// entry, then the commit tree scan.
		if (!GerritUtils.isGerritBranch(branchName)) {
			// we are only interested in Gerrit branches
			return false;
		}

		RepositoryLogEntryAggregate entry = repositoryLogIndex.getEntry(commit);
		// A null log entry passes this check; only entries that carry the finding exclusion
		// connector id are dropped.
		if (entry != null && entry.containsConnectorIdentifier(EExternalUploadType.FINDING_EXCLUSION.getConnectorId())) {
			// these branch commits are only for storing the excluded findings uploaded to the Review
			return false;
		}

		GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(branchName);
		String changeBranchNamePrefix = patchSet.getChangeBranchNamePrefix();
		CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));
		// Gathers every known branch of the same change. Example: with branches for patch sets 1
		// and 2, a commit on patch set 1 is not relevant and one on patch set 2 is.
		List<String> gerritPatchSetBranches = CollectionUtils.filter(commitTree.getAllKnownBranchNames(),
				knownBranchName -> knownBranchName.startsWith(changeBranchNamePrefix));
		Optional<GerritPatchSetInfo> latestPatchSet = GerritUtils.determineLatestPatchSet(gerritPatchSetBranches);
		// Returns false when no latest patch set can be determined from the collected branches.
		return latestPatchSet.isPresent() && latestPatchSet.get().equals(patchSet);
	}

	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		// A log entry counts only when a voting connector can be resolved for it.
		return this.getVotingConnector(repositoryLogEntry).isPresent();
	}

	/**
	 * Get the Gerrit {@link ExternalAccount} with all its credentials from the given
	 * {@link ConnectorConfiguration}.
	 */
	public static Optional<ExternalAccount> getGerritExternalAccount(ConnectorConfiguration gerritConnector,
																	 IndexLayer indexLayer) throws StorageException {
		// requireNonNull throws NullPointerException when the "Account" option is unset; the
		// Optional is empty only when the index has no account under that name.
		return Optional.ofNullable(indexLayer.openGlobalIndex(ExternalAccountIndex.class)
				.getExternalAccount(Objects.requireNonNull(gerritConnector.getOptionValue("Account"))));
	}

	/**
	 * Get the configured authentication mode from the given {@link ConnectorConfiguration}.
	 */
	public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
		// The "Authentication Mode" option value goes straight to fromId, with no default applied
		// here.
		return ERestClientAuthenticationMode.fromId(gerritConnector.getOptionValue("Authentication Mode"));
	}

	private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
		String reviewLabel = gerritConnector.getOptionValue("Review Label");
		// Falls back to the "Code-Review" label when the "Review Label" option is unset.
		return Optional.ofNullable(reviewLabel).orElse("Code-Review");
	}

	@Override
	protected MergeRequest getMergeRequest(VotingInput votingInput) {
		return votingInput.input().mergeRequest;
	}

	@Override
	protected List<CommitTreeNode> getCommitTreeNodes(VotingInput votingInput) throws StorageException {
		// Works only on the instance that already ran calculateVotingInput, because the connector
		// is read from the field.
		CCSMAssert.isNotNull(connector, "Connector should never be null after calculating voting input.");
		return getCommitTree(connector).getAllNodes();
	}

	/**
	 * The calculated voting input together with the uploader that calculated it.
	 *
	 * @param uploader the {@link GerritAnalysisResultUploader} used to persist and upload the input
	 * @param input    the calculated {@link GerritVotingInput}
	 */
	protected record VotingInput(
			GerritAnalysisResultUploader uploader, GerritVotingInput input) implements IVotingInput {
	}

}
