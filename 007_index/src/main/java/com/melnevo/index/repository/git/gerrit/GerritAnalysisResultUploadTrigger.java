/*
 * Runs the Gerrit step of commit voting. For a commit on a Gerrit patch-set branch it gathers the
 * account credentials, feature flags, a review comment engine and the findings of the newest
 * earlier patch set that was voted on, then hands them to a GerritAnalysisResultUploader. The base
 * class drives the phases: calculateVotingInput builds the uploader and its input, and
 * persistVotingInput and performVoting reuse that same uploader through the VotingInput record.
 * The connector field is written by calculateVotingInput and read later by getCommitTreeNodes, so
 * that order must hold. isRelevantCommit limits voting to the latest patch set of a change.
 */
package com.melnevo.index.repository.git.gerrit;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.api.progress.EAnalysisState;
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

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Uploads analysis results back into Gerrit, creating comments and votes.
 */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase<GerritAnalysisResultUploadTrigger.VotingInput> {

    /**
     * Connector of the current scheduling, null until calculateVotingInput assigns it;
     * getCommitTreeNodes asserts it has been set.
     */
    private @Nullable ConnectorConfiguration connector;

    @Override
    protected ERepositoryConnector getRepositoryConnector() {
        return ERepositoryConnector.GERRIT;
    }

    @Override
    protected Pair<MergeRequest, VotingInput> calculateVotingInput(SchedulingParameters schedulingParams)
            throws StorageException, VotingException {
        // Non-Gerrit branches abort with a skip exception before the connector field is assigned,
        // so the field keeps its previous value in that case.
        if (!GerritUtils.isGerritBranch(schedulingParams.schedulingCommit().getBranchName())) {
            throw GerritVotingSkippedException.notAGerritBranch(schedulingParams.schedulingCommit());
        }

        connector = schedulingParams.connector();
        // Missing credentials are an error rather than a skip; getGerritAccountCredentials itself
        // throws if the connector has no Account option.
        Optional<ExternalCredentials> accountCredentialsOptional = getGerritAccountCredentials(connector, indexLayer);
        if (accountCredentialsOptional.isEmpty()) {
            throw new VotingException.Error(schedulingParams.schedulingCommit(), "Gerrit account credentials not found");
        }
        ExternalCredentials externalCredentials = accountCredentialsOptional.get();

        // All four flags come from the same connector and are passed by position, so this order
        // must match the constructor's parameter order.
        GerritConfigurationParameters gerritConfigurationParameters = new GerritConfigurationParameters(
                CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(connector),
                CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForCommentsEnabled(connector),
                CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(connector),
                CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(connector));

        // The same parameters object feeds the cluster strategy, the comment engine and, through
        // getTrackedFindingsByIdIndex, the uploader, so all three work on one tracked-findings
        // view.
        ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(schedulingParams.schedulingCommit());
        IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(CcpIntegrationFeatureEnablements.isCommentAggregationEnabled(connector),
                reviewCommentTriggerParameters);

        ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(reviewCommentTriggerParameters,
                findingClusterStrategy, repositoryPathView, schedulingParams.schedulingCommit(),
                schedulingParams.linkProvider());

        // May be null when no earlier patch set of this change has a VOTED record and a live
        // analysis; the uploader receives it as is.
        TrackedFindingsByIdIndex latestVotedPatchSetFindingsIndex = getTrackedFindingsByIdIndexForLatestVotedPatchSet(GerritUtils.parseGerritBranch(schedulingParams.schedulingCommit().getBranchName()), schedulingParams.schedulingCommit());
        GerritIndexParameters indexes = createGerritIndexParameters(schedulingParams);
        GerritAnalysisResultUploader gerritAnalysisResultUploader = new GerritAnalysisResultUploader(
                schedulingParams.schedulingCommit(), jobDescriptor.getParameter(),
                getReviewLabel(connector), getRestClientAuthenticationMode(connector), indexes,
                reviewCommentTriggerParameters
                        .getTrackedFindingsByIdIndex(), latestVotedPatchSetFindingsIndex, gerritConfigurationParameters,
                schedulingParams.linkProvider(), externalCredentials,
                VotingConnectorUtils.getOnFileVoteIncludeExcludePatterns(connector),
                connector.getIdentifier(),
                reviewCommentEngine,
                CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector), getIndexLayer(),
                getProjectId(), CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(schedulingParams.connector()));

        GerritVotingInput votingInput = gerritAnalysisResultUploader.calculateVotingInput();
        // The VotingInput carries the uploader along with its input, so the later persist and
        // perform phases run on this same uploader instance.
        return Pair.createPair(votingInput.mergeRequest,
                new VotingInput(gerritAnalysisResultUploader, gerritAnalysisResultUploader.calculateVotingInput()));
    }

    /**
     * Returns the tracked findings of the latest older patch set that was voted on and has a live analysis, or
     * {@code null} if there is no such patch set.
     */
    private TrackedFindingsByIdIndex getTrackedFindingsByIdIndexForLatestVotedPatchSet(
            GerritPatchSetInfo currentPatchSet, CommitDescriptor schedulingCommit) throws StorageException, VotingException.Error {
        // Every branch of the same change starts with this prefix, which is how the other patch
        // sets are picked out of all known branch names.
        String changeBranchNamePrefix = currentPatchSet.getChangeBranchNamePrefix();
        CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));

        // iterate patch sets in descending order to prioritize newer patch sets
        List<GerritPatchSetInfo> patchSets = commitTree.getAllKnownBranchNames().stream()
                .filter(branchName -> branchName.startsWith(changeBranchNamePrefix))
                .map(GerritUtils::parseGerritBranch)
                .sorted(Comparator.reverseOrder())
                .toList();

        // The scheduling patch set must be the first entry after sorting; if another patch set
        // sorts ahead of it, voting is refused with an error.
        if (!currentPatchSet.equals(patchSets.get(0))) {
            throw new VotingException.Error(schedulingCommit,
                    "Unexpectedly encountered newer Gerrit patch set while voting: " + patchSets.get(0));
        }

        // Index 0 is the current patch set, so the search starts at 1. Example: with sorted
        // entries [current, A, B] where A has no VOTED record and B has one plus a live analysis,
        // A is skipped and B's head index is returned.
        for (int i = 1; i < patchSets.size(); i++) {
            String gerritBranchName = patchSets.get(i).getBranchName();
            PairList<CommitDescriptor, VotingRecord> allRecordsForBranch =
                    votingRecordIndex.getAllRecordsForBranch(gerritBranchName);
            // A branch with no records at all also counts as never voted, because noneMatch on an
            // empty stream is true.
            boolean patchSetNeverVoted =
                    allRecordsForBranch.extractSecondList().stream()
                            .noneMatch(votingRecord -> votingRecord.getState() == VotingRecord.EVotingState.VOTED);
            if (patchSetNeverVoted) {
                continue;
            }

            // A null state, or any state other than LIVE_ANALYSIS, skips the patch set.
            AnalysisState analysisState = analysisStateIndex.getAnalysisState(gerritBranchName);
            boolean currentBranchHasLiveAnalysis =
                    analysisState != null && analysisState.getState() == EAnalysisState.LIVE_ANALYSIS;
            if (!currentBranchHasLiveAnalysis) {
                continue;
            }

            // Reads the head of that branch's tracked findings index; the first patch set that
            // passes both checks wins.
            return openIndexInProject(TrackedFindingsByIdIndex.class,
                    HistoryAccessOption.readHead(gerritBranchName));
        }

        // Also reached when the change has no patch set besides the current one.
        return null;
    }

    @Override
    protected void persistVotingInput(VotingInput input) throws StorageException {
        // Uses the uploader stored with the input instead of creating a new one.
        GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
        gerritAnalysisResultUploader.persistVotingInput(input.input());
    }

    @Override
    protected VotingRecord.EVotingState performVoting(SchedulingParameters schedulingParams, VotingInput input)
            throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
        GerritVotingInput votingInput = input.input();
        // Sets the detailed line comment limit from the current connector right before the upload.
        votingInput.findingsCommentsLimit =
                VotingConnectorUtils.getDetailedLineCommentsLimitForFindings(schedulingParams.connector());
        GerritAnalysisResultUploader gerritAnalysisResultUploader = input.uploader();
        return gerritAnalysisResultUploader.uploadVotingInput(votingInput);
    }

    private GerritIndexParameters createGerritIndexParameters(SchedulingParameters schedulingParams)
            throws StorageException {
        // Opens the project storage of the job's internal project and the global storage; both go
        // into the parameters with the scheduling's history access option and the parallel task
        // executor.
        ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
        GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
        return new GerritIndexParameters(projectStorageSystem, globalStorageSystem,
                schedulingParams.getHistoryAccessOption(), getParallelTaskExecutor());
    }

    @Override
    protected boolean isRelevantCommit(CommitDescriptor commit) throws StorageException {
        String branchName = commit.getBranchName();
        if (!GerritUtils.isGerritBranch(branchName)) {
            // Commits to "normal" findings tracking branches are never relevant.
            return false;
        }

        // The cast expects the log index to return an aggregate; a missing entry (null) simply
        // skips this check.
        RepositoryLogEntryAggregate entry = (RepositoryLogEntryAggregate) repositoryLogIndex.getEntry(commit);
        if (entry != null && entry.containsRepositoryIdentifier(identifier -> StringUtils.startsWith(identifier,
                "Finding flagging uploads"))) {
            // voting is not relevant for commits marked by the finding blacklisting trigger
            return false;
        }

        // The commit is relevant only when its patch set equals the latest one among all known
        // branches of the same change. Example: if branches of patch sets 1 and 2 exist, a commit
        // on patch set 1 is not relevant.
        GerritPatchSetInfo patchSet = GerritUtils.parseGerritBranch(branchName);
        String changeBranchNamePrefix = patchSet.getChangeBranchNamePrefix();
        CommitTree commitTree = getCommitTree(GerritFindingBlacklistTrigger.getGerritRepositoryConnector(metaIndex));
        List<String> gerritPatchSetBranches = CollectionUtils.filter(commitTree.getAllKnownBranchNames(),
                knownBranchName -> knownBranchName.startsWith(changeBranchNamePrefix));
        Optional<GerritPatchSetInfo> latestPatchSet = GerritUtils.determineLatestPatchSet(gerritPatchSetBranches);
        // An empty branch list yields an empty Optional and therefore false.
        return latestPatchSet.isPresent() && latestPatchSet.get().equals(patchSet);
    }

    @Override
    protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
        // A log entry is relevant when a voting connector can be resolved for it.
        return getVotingConnector(repositoryLogEntry).isPresent();
    }

    /**
     * Looks up the credentials named by the connector's Account option in the global
     * ExternalCredentialsIndex. A missing option throws NullPointerException from requireNonNull;
     * an unknown account gives an empty Optional.
     */
    public static Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration gerritConnector,
                                                                            IndexLayer indexLayer) throws StorageException {
        return Optional.ofNullable(
                indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(
                        Objects.requireNonNull(
                                gerritConnector.getOptionValue("Account"))));
    }

    /**
     * Maps the connector's Authentication Mode option through
     * ERestClientAuthenticationMode.fromId; the result is passed to the uploader.
     */
    public static ERestClientAuthenticationMode getRestClientAuthenticationMode(ConnectorConfiguration gerritConnector) {
        return ERestClientAuthenticationMode
                .fromId(gerritConnector.getOptionValue("Authentication Mode"));
    }

    /**
     * Falls back to Code-Review when the connector has no Review Label option.
     */
    private static String getReviewLabel(ConnectorConfiguration gerritConnector) {
        String reviewLabel = gerritConnector
                .getOptionValue("Review Label");
        return Optional.ofNullable(reviewLabel).orElse("Code-Review");
    }

    @Override
    protected MergeRequest getMergeRequest(VotingInput votingInput) {
        return votingInput.input().mergeRequest;
    }

    @Override
    protected List<CommitTreeNode> getCommitTreeNodes(VotingInput votingInput)
            throws StorageException {
        // Relies on calculateVotingInput having stored the connector earlier in the same trigger
        // run.
        CCSMAssert.isNotNull(connector, "Connector should never be null after calculating voting input.");
        return getCommitTree(connector).getAllNodes();
    }

    /**
     * Bundles the uploader with the input it computed, so persisting and uploading reuse the same
     * uploader.
     */
    protected record VotingInput(GerritAnalysisResultUploader uploader, GerritVotingInput input) implements
            IVotingInput {

    }

}
