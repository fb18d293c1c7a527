/*
 * Computes the annotations for a merge request and then posts badges, line comments, summary
 * comments and votes through platform hooks that subclasses implement. The public
 * calculateVotingInput maps the connector's latest log entry to a stored merge request and may
 * refresh it from the platform. It then resolves the target and source commits and derives their
 * merge base, from which it builds a MergeRequestAnnotationInput with finding deltas, test gaps,
 * coverage, commit alerts, metric and critical-change results. persistVotingInput stores the
 * categorized delta, and performVoting annotates first and votes second. Indexes are opened in
 * openIndexes, and the provider and memoized suppliers are set in
 * initializeForSchedulingParameters, so both must run before any calculation.
 */
package com.melnevo.index.merge_request;

import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTED_INCOMPLETE_BUILD;
import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTED_NEGATIVE;
import static com.melnevo.index.merge_request.voting.VotingRecord.EVotingState.VOTED_POSITIVE;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED;
import static com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED;
import static com.melnevo.index.repository.git.common.VotingConnectorUtils.getDetailedLineCommentsLimitForFindings;
import static com.melnevo.index.repository.git.common.VotingConnectorUtils.getDetailedLineCommentsLimitForTestGaps;
import static org.solmerio.engine.persistence.store.hist.HistoryAccessOption.readHead;
import static org.solmerio.engine.persistence.store.hist.HistoryAccessOption.readTimestamp;

import com.google.common.base.Suppliers;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.critical_change.CriticalChangeBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.merge_request_badge.metric.MetricBadgesConfigurationEntry;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.EBlacklistingOption;
import com.melnevo.index.findings.calculation.FilteredFindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex.MergeRequestDelta;
import com.melnevo.index.merge_request.MergeRequestProcessor.ProcessMergeRequestResult;
import com.melnevo.index.merge_request.comments.RepositoryPathMapper.RepositoryReviewComment;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.commit_alerts.CommitAlertsInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeInfo;
import com.melnevo.index.merge_request.critical_changes.MergeRequestCriticalChangeMatcher;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
import com.melnevo.index.merge_request.voting.PostponedVotingIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecord.EVotingState;
import com.melnevo.index.repository.CommitResolutionException;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.MergeBaseInfo;
import com.melnevo.index.repository.MergeBaseResolver;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.committree.BranchRenamingCommitTreeFacade;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.common.BuildCompletenessStatus;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.repository.git.common.voting_info.FindingsVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.voting_info.TestGapVotingInfo;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData.AssessedMethodData;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.user.UserRecentMergeRequestsIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Base trigger that annotates merge requests with badges, comments and votes.
 */
public abstract class MergeRequestAnnotationTriggerBase<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Opened in openIndexes. It maps log revisions to merge requests and is also handed to
	 * MergeRequestProcessor when a merge request is refreshed.
	 */
	private MergeRequestIndex mergeRequestIndex;

	/**
	 * Holds the last stored delta per merge request. It is read when choosing the commits for
	 * alert comments and overwritten in persistVotingInput.
	 */
	private MergeRequestDeltaIndex mergeRequestDeltaIndex;

	/**
	 * Used only as an argument to MergeRequestProcessor while a merge request is refreshed.
	 */
	private UserRecentMergeRequestsIndex userRecentMergeRequestsIndex;

	/**
	 * Platform client that the subclass creates for each set of scheduling parameters. It is null
	 * until initializeForSchedulingParameters has run, so updateMergeRequest depends on that call
	 * order.
	 */
	private MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> mergeRequestProvider;

	/** Lazily opens the {@link GitBranchPointerIndex} for the current repository when needed. */
	private SupplierWithException<GitBranchPointerIndex, StorageException> branchPointerIndexSupplier;

	/** Lazily loads the commit tree nodes for the current repository from the {@link CommitTreeIndex}. */
	private SupplierWithException<List<CommitTreeNode>, StorageException> commitTreeNodesSupplier;

	/**
	 * A supplier for the {@link LineCoverageVotingInfo} to avoid recalculating the same information multiple times.
	 * We use a supplier because the information is calculated lazily, only when it's actually needed.
	 */
	private SupplierWithException<LineCoverageVotingInfo, StorageException> lineCoverageVotingInfoSupplier;

	/**
	 * A supplier to avoid reparsing the Branches for voting pattern multiple times. We use a supplier because the
	 * include/exclude part needs connector options.
	 */
	private Supplier<IncludeExcludeRegexSupport> includedBranchesForVotingCheckSupplier;

	/** Available ways to annotate merge requests. */
	public enum MergeRequestAnnotationMechanism {
		/** Annotate using inline comments. */
		INLINE_COMMENTS,

		/** Annotate using the platform's own mechanism. */
		PLATFORM_SPECIFIC
	}

	/**
	 * Calls the superclass first so its indexes are open, then opens the three merge request
	 * indexes that this class reads and writes. These fields stay null until this method runs.
	 */
	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = openIndexInProject(MergeRequestDeltaIndex.class);
		userRecentMergeRequestsIndex = openIndexInProject(UserRecentMergeRequestsIndex.class);
	}

	/**
	 * Rebuilds the provider and all memoized suppliers for each set of scheduling parameters, so
	 * cached lookups never cross connectors. lineCoverageVotingInfoSupplier is not reset here; it
	 * is created on first use in getLineCoverageVotingInfo.
	 */
	@Override
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters) throws StorageException,
			ServiceCallException {
		mergeRequestProvider = createMergeRequestProvider(schedulingParameters);
		// Memoized, so the branch pointer index is opened at most once, and only if some branch is
		// missing from the commit cache. The index is read as of the current wall-clock time taken
		// when the supplier first runs.
		branchPointerIndexSupplier = SupplierWithException.memoize(
				() -> openNamedIndexInProject(
						GitBranchPointerIndex.createIndexName(schedulingParameters.connector().getIdentifier()),
						GitBranchPointerIndex.class, readTimestamp("d", System.currentTimeMillis())));
		// Loads the whole commit tree once. The node list is shared between
		// findTargetCommitViaRepository and getCommitTreeNodes.
		commitTreeNodesSupplier = SupplierWithException.memoize(() -> {
			CommitTreeIndex commitTreeIndex = openNamedIndexInProject(
					CommitTreeIndex.getIndexNameForRepository(schedulingParameters.connector().getIdentifier()),
					CommitTreeIndex.class,
					null);
			return commitTreeIndex.loadTree().getAllNodes();
		});
		// Pattern parsing is deferred until isTargetBranchVoteExcluded first needs it and is
		// cached after that.
		includedBranchesForVotingCheckSupplier = Suppliers.memoize(
				() -> VotingConnectorUtils.getOnBranchVoteIncludeExcludePatterns(schedulingParameters.connector()));
	}

	/**
	 * Wraps the given supplier in memoize so a test supplier is invoked at most once, like the
	 * production one. A later call of initializeForSchedulingParameters replaces it again.
	 */
	@TestOnly
	public void setIncludedBranchesForVotingCheckSupplier(Supplier<IncludeExcludeRegexSupport> includedBranchesForVotingCheckSupplier) {
		this.includedBranchesForVotingCheckSupplier = Suppliers.memoize(includedBranchesForVotingCheckSupplier::get);
	}

	@Override
	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		super.skipVotingIfPossible(schedulingCommit);

		// Runs after the superclass checks. The early checker receives getOriginalBranchName so it
		// can translate a renamed branch back to the name under which its data is stored.
		SkipMergeRequestCalculationEarlyChecker.skipCalculationEarlyIfPossible(openProjectStorageSystem(), schedulingCommit, this::getOriginalBranchName);
	}

	/**
	 * Opens the commit tree index of the given repository on every call, inverts the
	 * original-to-renamed mapping and looks the name up. With mapping feature/a to feature/b, the
	 * input feature/b yields feature/a; a name without an entry is returned unchanged.
	 */
	private String getOriginalBranchName(String repoId, String renamedBranchName) throws StorageException {
		CommitTreeIndex commitTreeIndex = openProjectStorageSystem().openIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repoId), null, null);
		Map<String, String> renamedToOriginalBranchNamesMap =
				CollectionUtils.inverseMap(BranchRenamingCommitTreeFacade.loadSortedRenameMapping(commitTreeIndex).toMap());

		if (renamedToOriginalBranchNamesMap.containsKey(renamedBranchName)) {
			return renamedToOriginalBranchNamesMap.get(renamedBranchName);
		} else {
			return renamedBranchName;
		}
	}

	/**
	 * Subclasses build the platform client here. Building it may call remote services, hence
	 * ServiceCallException.
	 */
	protected abstract MergeRequestProvider<PLATFORM_SPECIFIC_MERGE_REQUEST, PLATFORM_SPECIFIC_BUILD_JOB> createMergeRequestProvider(
			SchedulingParameters descriptor) throws StorageException, ServiceCallException;

	/**
	 * Only log entries whose revision is known to the merge request index count as relevant;
	 * commits without a merge request are ignored by this trigger.
	 */
	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		return mergeRequestIndex.getMergeRequest(repositoryLogEntry.getRevision()).isPresent();
	}

	@Override
	protected Pair<MergeRequest, MergeRequestAnnotationInput> calculateVotingInput(SchedulingParameters schedulingParameters)
			throws StorageException, VotingException {
		// A revision without a stored merge request is reported as a StorageException, not as a
		// skip.
		MergeRequest mergeRequest =
				mergeRequestIndex.getMergeRequest(schedulingParameters.latestLogForConnector().getRevision())
						.orElseThrow(() -> new StorageException("No merge request found for revision: " +
											 schedulingParameters.latestLogForConnector().getRevision()));

		// When merge request data comes from webhook payloads, the stored record is used as is.
		// Otherwise it is refreshed from the platform, which throws a Skipped exception for merge
		// requests that are deleted, no longer open or target an excluded branch.
		if (!EFeatureToggle.ENABLE_PULLING_MERGE_REQUEST_DATA_FROM_WEBHOOK_PAYLOADS.isEnabled()) {
			mergeRequest = updateMergeRequest(mergeRequest);
		}

		// The target commit is resolved before the source commit; either resolution throws
		// StorageException with a "not analyzed" message when its branch has no commit.
		CommitDescriptor targetCommit = resolveTargetCommit(mergeRequest);

		CommitDescriptor sourceCommit = resolveLastFullyAnalyzedCommit(schedulingParameters);

		// Only CommitResolutionException from the detailed calculation is wrapped here. It is
		// attributed to the resolved source commit; storage errors pass through unchanged.
		try {
			return Pair.createPair(mergeRequest,
					calculateVotingInput(schedulingParameters, mergeRequest, sourceCommit, targetCommit));
		} catch (CommitResolutionException e) {
			throw new VotingException.Error(sourceCommit, e);
		}
	}

	/**
	 * Resolves the commit on the source branch that is used to compute the annotations. Depending on the analysis
	 * state of the source branch, this is the latest commit on the branch, the commit up to which the analysis has
	 * progressed, or the scheduling commit.
	 */
	private CommitDescriptor resolveLastFullyAnalyzedCommit(SchedulingParameters schedulingParameters) throws StorageException {
		// The branch comes from the connector's latest log entry, not from the merge request's
		// sourceBranch field.
		String sourceBranchName = schedulingParameters.latestLogForConnector().getCommit().getBranchName();

		return getSourceCommit(schedulingParameters, sourceBranchName)
				.orElseThrow(exceptionForMissingCommit(sourceBranchName, "source"));
	}

	/**
	 * Prefers the commit cache. Only when the target branch has no cached commit is its branch
	 * pointer looked up in the commit tree; the same lookup also serves source branches.
	 */
	private CommitDescriptor resolveTargetCommit(MergeRequest mergeRequest) throws StorageException {
		String targetBranchName = mergeRequest.targetBranch;
		Optional<CommitDescriptor> targetCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(targetBranchName);

		if (targetCommit.isEmpty()) {
			targetCommit = findTargetCommitViaRepository(targetBranchName);
		}

		return targetCommit.orElseThrow(exceptionForMissingCommit(targetBranchName, "target"));
	}

	/**
	 * Picks the commit to analyze on the source branch by comparing the cached head with the
	 * scheduling commit and the branch's analysis state. Without a cached head it falls back to
	 * the branch pointer lookup.
	 */
	private Optional<CommitDescriptor> getSourceCommit(SchedulingParameters schedulingParams, String sourceBranchName) throws StorageException {
		Optional<CommitDescriptor> sourceCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(sourceBranchName);

		if (sourceCommit.isEmpty()) {
			return findTargetCommitViaRepository(sourceBranchName);
		} else {
			CommitDescriptor latestCommitForBranch = sourceCommit.get();
			// The scheduling commit is the newest commit on the branch, so it is used directly.
			if (latestCommitForBranch.getTimestamp() == schedulingParams.schedulingCommit().getTimestamp()) {
				return sourceCommit;
			}

			// A cached head older than the scheduling commit yields empty. The caller then raises
			// the "not analyzed" StorageException.
			if (latestCommitForBranch.getTimestamp() < schedulingParams.schedulingCommit().getTimestamp()) {
				LOGGER.error("Trigger is scheduled with a commit that is newer than the latest commit in the commit descriptor index. This should never happen!");
				return Optional.empty();
			}

			// At this point the cached head is newer than the scheduling commit. Example: head at
			// 300 and scheduling at 100; an analysis state at 200 yields a descriptor at 200, a
			// state of 0 yields the scheduling commit, and a state at 50 or no state yields the
			// head at 300.
			AnalysisState analysisState = analysisStateIndex.getAnalysisState(sourceBranchName);
			if (analysisState != null && analysisState.getTimestamp() > schedulingParams.schedulingCommit().getTimestamp()) {
				return Optional.of(new CommitDescriptor(sourceBranchName, analysisState.getTimestamp()));
			} else if (analysisState != null && analysisState.getTimestamp() == 0L) { //we cannot be sure, so return the current commit
				return Optional.of(schedulingParams.schedulingCommit());
			}
			return sourceCommit;
		}
	}

	/**
	 * Attempts to find a commit for the given branch by looking at the {@link GitBranchPointerIndex} and the {@link CommitTreeIndex}.
	 */
	private Optional<CommitDescriptor> findTargetCommitViaRepository(String branchName) throws StorageException {
		// Returns empty when the pointer index has no entry for the branch.
		String targetCommitSha = branchPointerIndexSupplier.get().getCommitForBranchPointer(branchName);
		if (targetCommitSha == null) {
			return Optional.empty();
		}
		// Linear scan over all commit tree nodes, comparing revision strings. The first match
		// wins, and its descriptor with the adjusted timestamp is returned.
		for (CommitTreeNode node : commitTreeNodesSupplier.get()) {
			if (node.getRevision().getRevision().equals(targetCommitSha)) {
				return Optional.of(node.getCommitDescriptorWithAdjustedTimestamp());
			}
		}
		return Optional.empty();
	}

	/**
	 * Will update the merge request in the index if it is out of date. Returns an updated {@link MergeRequest} if the
	 * merge request is still open.
	 */
	private MergeRequest updateMergeRequest(MergeRequest mergeRequest) throws StorageException, VotingException {
		LOGGER.traceEntry("Update merge request {} if needed", mergeRequest.identifier);

		// Stays null only if ServiceCallException is caught, but logAndThrowVotingError always
		// throws. The checks below therefore see only the processor's result.
		MergeRequest updatedMergeRequest = null;
		try {
			// The cross-repository source-branch index and the postponed voting index are opened
			// on each call. They are passed with the provider to MergeRequestProcessor, which
			// fetches the current platform state for the identifier.
			CrossRepositoryMergeRequestSourceBranchesIndex crossRepositoryMergeRequestSourceBranchesIndex =
					openCrossRepositoryMergeRequestSourceBranchesIndex(mergeRequest);
			PostponedVotingIndex postponedVotingIndex = openIndexInProject(PostponedVotingIndex.class);
			ProcessMergeRequestResult processMergeRequestResult = new MergeRequestProcessor<>(mergeRequestProvider,
					mergeRequestIndex, crossRepositoryMergeRequestSourceBranchesIndex, postponedVotingIndex,
					userRecentMergeRequestsIndex).processMergeRequest(mergeRequest.identifier);

			updatedMergeRequest = processMergeRequestResult.updatedMergeRequest();
		} catch (ServiceCallException e) {
			logAndThrowVotingError(mergeRequest, e);
		}

		// A null result from the processor means the merge request no longer exists. Voting is
		// skipped, and the skip is attributed to the cached head of the source branch, which may
		// be null.
		if (updatedMergeRequest == null) {
			LOGGER.debug("Skipping voting on Merge Request {} because it was deleted.", mergeRequest.identifier);
			throw VotingException.Skipped.noLongerExists(mergeRequest.identifier, getLatestCommitOnSourceBranch(mergeRequest));
		}

		// Any status other than OPEN skips voting.
		if (updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
			LOGGER.debug("Skipping voting on Merge Request {} because it is no longer open.", mergeRequest.identifier);
			throw VotingException.Skipped.notOpen(updatedMergeRequest.identifier, getLatestCommitOnSourceBranch(updatedMergeRequest));
		}

		// Checked on the refreshed record, so a target branch changed on the platform is taken
		// into account.
		if (isTargetBranchVoteExcluded(updatedMergeRequest)) {
			LOGGER.debug("Skipping voting on Merge Request {} because the target branch {} is excluded from " +
						"voting", updatedMergeRequest.identifier, updatedMergeRequest.getTargetBranch());
			throw VotingException.Skipped.targetBranchIsExcludedFromVoting(updatedMergeRequest.identifier, getLatestCommitOnSourceBranch(updatedMergeRequest));
		}
		return LOGGER.traceExit(updatedMergeRequest);
	}

	/**
	 * Finds the connector for the merge request's repository path through MergeRequestUtils and
	 * opens that connector's named index. If no connector matches, a StorageException is raised.
	 */
	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(MergeRequest mergeRequest) throws StorageException {
		String connectorIdentifier = MergeRequestUtils.guessConnectorFromProject(
			getIndexLayer(), getProjectId(),
			mergeRequest.identifier.repositoryPath()
		)
			.map(ConnectorConfiguration::getIdentifier)
			.orElseThrow(() -> new StorageException(
				"Failed to find matching connector for merge request '" + mergeRequest.identifier + "'."));

		return openNamedIndexInProject(CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier),
			CrossRepositoryMergeRequestSourceBranchesIndex.class, null);
	}

	/**
	 * Never returns normally. It logs with the interaction marker and raises VotingException.Error
	 * carrying the source branch head from the commit descriptor index, or null if that branch has
	 * no commit.
	 */
	private void logAndThrowVotingError(MergeRequest mergeRequest, ServiceCallException e) throws StorageException,
			VotingException.Error {
		LOGGER.atError().withMarker(LoggingUtils.INTERACTION).withThrowable(e).log(
				"Could not check whether merge request {} is still open.",
				mergeRequest.identifier);
		Optional<CommitDescriptor> sourceCommit =
				commitDescriptorIndex.getLatestCommitForBranch(mergeRequest.sourceBranch).map(ParentedCommitDescriptor::getCommit);
		throw new VotingException.Error(sourceCommit.orElse(null), "Could not check the external state of the merge request %s.".formatted(mergeRequest.identifier), e);
	}

	/**
	 * A target is excluded only when the include/exclude patterns reject it and it is not the
	 * default branch, so the default branch always gets votes. Example: patterns include only
	 * release/.* and the default is main; target main is not excluded, target develop is.
	 */
	@VisibleForTesting
	public boolean isTargetBranchVoteExcluded(MergeRequest mergeRequest) throws StorageException {
		return !includedBranchesForVotingCheckSupplier.get().isIncluded(mergeRequest.targetBranch) &&
			   !getDefaultBranchName().equals(mergeRequest.targetBranch);
	}

	/**
	 * Null when the source branch has no cached commit. It is used only as the commit attached to
	 * skip exceptions.
	 */
	private @Nullable CommitDescriptor getLatestCommitOnSourceBranch(MergeRequest mergeRequest) throws StorageException {
		return commitsOnBranchCache.getLatestCommitOnBranchFromCache(mergeRequest.sourceBranch).orElse(null);
	}


	/**
	 * Every later step depends on the merge base, so it is determined first. Findings are
	 * categorized using the blacklist index read at the head of the source branch and the per-file
	 * include/exclude patterns. The optional parts (test gaps, coverage, alerts, metrics, critical
	 * changes) return null or empty results when disabled, and in several cases when they fail.
	 */
	private MergeRequestAnnotationInput calculateVotingInput(
			SchedulingParameters schedulingParams, MergeRequest mergeRequest, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException,
			CommitResolutionException {
		String repositoryIdentifier = schedulingParams.connector().getIdentifier();
		MergeBaseInfo mergeBase = determineMergeBase(sourceCommit, targetCommit, repositoryIdentifier);

		FindingDelta findingsDelta = determineFindingDelta(mergeBase, sourceCommit, targetCommit, repositoryIdentifier);

		FindingBlacklistIndex blacklistIndex =
				openIndexInProject(FindingBlacklistIndex.class, readHead(sourceCommit.getBranchName()));
		FindingDeltaWithExclusions findingDeltaWithExclusions =
				new MergeRequestFindingsCategorizer(blacklistIndex, VotingConnectorUtils.getOnFileVoteIncludeExcludePatterns(schedulingParams.connector()))
						.categorizeFindings(findingsDelta);

		MergeRequestTestGapInfo testGapInfo =
				calculateTestGaps(schedulingParams.connector(), sourceCommit, mergeRequest.identifier, mergeBase);
		return MergeRequestAnnotationInput.builder()
				.setConnectorOptions(schedulingParams.connector())
				.setSourceCommit(sourceCommit)
				.setTargetCommit(targetCommit)
				.setMergeRequest(mergeRequest)
				.setMergeBase(mergeBase)
				.setCommitAlertsInfo(calculateCommitAlertsInfo(schedulingParams.connector(), mergeRequest.identifier,
						mergeBase))
				.setFindingDeltaWithExclusions(findingDeltaWithExclusions)
				.setImpactedSpecItemsDelta(VotingConnectorUtils.determineImpactedSpecItemDelta(
						mergeBase, sourceCommit, repositoryIdentifier, openProjectStorageSystem(),
						openGlobalStorageSystem(), getParallelTaskExecutor()))
				.setTestGapInfo(testGapInfo)
				.setTestCoverageDeltaInfo(calculateTestCoverage(schedulingParams.connector(), sourceCommit, mergeBase))
				.setMetricThresholdsInfo(evaluateMetricThresholds(sourceCommit, mergeBase.getMergeBase(),
						schedulingParams.connector(),
						openProjectStorageSystem(), openGlobalStorageSystem(), mergeRequest.identifier))
				.setCriticalChangeInfo(
						detectCriticalChangesIfConfigured(
								schedulingParams.connector(),
								sourceCommit,
								mergeRequest.identifier,
								mergeBase)
				)
				.build();
	}

	/**
	 * Returns an empty set when no critical-change badge is configured. Configuration, storage and
	 * branch-point errors are logged and also give an empty set, so a failure never blocks the
	 * rest of the input.
	 */
	@VisibleForTesting
	public MergeRequestCriticalChangeInfo detectCriticalChangesIfConfigured(ConnectorConfiguration connector,
																			CommitDescriptor sourceCommit,
																			MergeRequestIdentifier identifier,
																			MergeBaseInfo mergeBase) {
		try {
			CriticalChangeBadgesConfiguration config = VotingConnectorUtils.getCriticalChangeBadgesConfiguration(connector);

			if (config.getConfiguredBadges().isEmpty()) {
				return new MergeRequestCriticalChangeInfo(
						CollectionUtils.emptySet()
				);
			}
			return detectCriticalChangeLocations(
					config,
					sourceCommit,
					identifier,
					mergeBase
			);
		}  catch (ProjectConfigurationException | StorageException | BranchPointNotFoundException e) {
			LOGGER.atError()
					.withThrowable(e)
					.log("Failed to evaluate critical changes badges for merge request '{}'.", identifier);
			return new MergeRequestCriticalChangeInfo(
					CollectionUtils.emptySet()
			);
		}
	}

	/**
	 * Collects the changed code files and changed methods between the merge base and the source,
	 * then lets MergeRequestCriticalChangeMatcher match them against the configured badges.
	 */
	@VisibleForTesting
	public MergeRequestCriticalChangeInfo detectCriticalChangeLocations(
			CriticalChangeBadgesConfiguration config,
			CommitDescriptor sourceCommit,
			MergeRequestIdentifier identifier,
			MergeBaseInfo mergeBase
	) throws StorageException, BranchPointNotFoundException {
		List<String> allChangedFilesUniformPaths = calculateChangedFilesInMergeRequest(mergeBase);

		List<MergeRequestChangedMethod> allChangedMethods =
				calculateChangedMethodsInMergeRequest(sourceCommit, identifier, mergeBase);

		return new MergeRequestCriticalChangeMatcher(
				config.getConfiguredBadges(),
				allChangedFilesUniformPaths,
				allChangedMethods,
				repositoryLogIndex,
				openProjectStorageSystem(),
				sourceCommit,
				mergeBase
		).findCriticalChanges();

	}

	/**
	 * Returns the uniform paths of the code files the merge request affects, in the order
	 * MergeRequestUtils yields them.
	 */
	@VisibleForTesting
	public List<String> calculateChangedFilesInMergeRequest(
			MergeBaseInfo mergeBase
	) throws StorageException {
		List<TokenElementChurnWithOriginInfo> mergeRequestAffectedCodeFiles =
				MergeRequestUtils.getMergeRequestAffectedCodeFiles(
						mergeBase,
						repositoryLogIndex, openProjectStorageSystem()
				);

		return CollectionUtils.map(
				mergeRequestAffectedCodeFiles,
				TokenElementChurnInfo::getUniformPath
		);
	}

	/**
	 * Converts the changed methods found by the test gap request utilities into name and location
	 * pairs. Finding them needs the branch point, hence BranchPointNotFoundException.
	 */
	@VisibleForTesting
	public List<MergeRequestChangedMethod> calculateChangedMethodsInMergeRequest(
			CommitDescriptor sourceCommit,
			MergeRequestIdentifier identifier,
			MergeBaseInfo mergeBase
	) throws StorageException, BranchPointNotFoundException {
		List<AssessedMethodData> allMethodData = TgaRequestUtils.calculateAllChangedMethodsInMergeRequest(
				sourceCommit, identifier, mergeBase,
				indexLayer, getProjectId()
		);

		return CollectionUtils.map(
				allMethodData,
				method -> new MergeRequestChangedMethod(
						method.getMethodName(),
						method.getLocation()
				));
	}

	/**
	 * Evaluates metric groups and single metric badges between baseCommit, the merge base, and the
	 * source branch. A configuration error in either list yields empty sets for both, so no metric
	 * badge is shown.
	 */
	private MergeRequestMetricThresholdsInfo evaluateMetricThresholds(
			CommitDescriptor sourceCommit, CommitDescriptor baseCommit,
			ConnectorConfiguration connectorConfiguration, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, MergeRequestIdentifier mergeRequestIdentifier) {
		try {
			MergeRequestMetricEvaluator evaluator = new MergeRequestMetricEvaluator(globalStorageSystem,
					projectStorageSystem, sourceCommit.getBranchName(),
					baseCommit, getParallelTaskExecutor());

			Set<IMergeRequestMetricGroupEvaluationResult> evaluatedMetricGroups = evaluator.evaluateMetricGroups(getConfiguredMetricGroupBadges(connectorConfiguration));
			// The stream is lazy, so evaluateMetricThreshold runs for each configured badge only
			// at collect time, after the optional filter below is attached.
			Stream<IMergeRequestSingleMetricAssessmentEvaluationResult> evaluatedMetrics = getConfiguredMetricBadges(connectorConfiguration).stream()
					.map(evaluator::evaluateMetricThreshold);

			// With this toggle on, single metric results without a delta are dropped; metric group
			// results are never filtered.
			if (EFeatureToggle.HIDE_METRIC_BADGES_WITH_ZERO_OR_NA.isEnabled()) {
				evaluatedMetrics = evaluatedMetrics.filter(IMergeRequestSingleMetricAssessmentEvaluationResult::hasDelta);
			}

			return new MergeRequestMetricThresholdsInfo(
					evaluatedMetrics.collect(Collectors.toUnmodifiableSet()),
					evaluatedMetricGroups
			);
		} catch (ProjectConfigurationException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to evaluate metric threshold badges for merge request '{}'.", mergeRequestIdentifier);
			return new MergeRequestMetricThresholdsInfo(CollectionUtils.emptySet(), CollectionUtils.emptySet());
		}
	}

	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricBadges(
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException {
		return VotingConnectorUtils
				.getMetricBadgesConfiguration(connectorConfiguration)
				.getConfiguredBadges();
	}

	/**
	 * Group badges use the same entry type as single metric badges but come from a separate
	 * configuration.
	 */
	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricGroupBadges(
			ConnectorConfiguration connectorConfiguration) throws ProjectConfigurationException {
		return VotingConnectorUtils
				.getMetricGroupBadgesConfiguration(connectorConfiguration)
				.getConfiguredBadges();
	}

	/**
	 * Null when test gap integration is disabled for the connector or when no branch point is
	 * found; the latter is only logged as a warning. persistVotingInput and the test gap comment
	 * methods therefore deal with null.
	 */
	private @Nullable MergeRequestTestGapInfo calculateTestGaps(ConnectorConfiguration connector,
			CommitDescriptor sourceCommit, MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase)
			throws StorageException {
		MergeRequestTestGapInfo testGapInfo = null;
		if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(connector)) {
			try {
				testGapInfo = TgaRequestUtils.calculateTestGapsForMergeRequest(sourceCommit, mergeRequestIdentifier,
						mergeBase, getIndexLayer(), getProjectId());
			} catch (BranchPointNotFoundException e) {
				LOGGER.atWarn().withThrowable(e).log("Could not calculate test gaps.");
			}
		}
		return testGapInfo;
	}

	/**
	 * Null when no coverage option is enabled. The threshold comes from the connector option and
	 * falls back to 60 when the option is missing; a non-numeric value makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here.
	 */
	private @Nullable TestCoverageDeltaInfo calculateTestCoverage(ConnectorConfiguration connector,
			CommitDescriptor sourceCommit, MergeBaseInfo mergeBase) throws StorageException {
		if (!CcpIntegrationFeatureEnablements.isAnyTestCoverageOptionEnabled(connector)) {
			return null;
		}
		int threshold;
		String coverageThresholdValue = connector.getOptionValue("Line coverage threshold");
		if (coverageThresholdValue == null) {
			LOGGER.warn(
					"Could not find value for coverage threshold in connector {}. Falling back to default value {}.",
					connector.getIdentifier(), 60);
			threshold = 60;
		} else {
			threshold = Integer.parseInt(coverageThresholdValue);
		}

		return MergeRequestLineCoverageCalculator.getLineCoverageDelta(openProjectStorageSystem(), sourceCommit, mergeBase, threshold);
	}

	private CommitAlertsInfo calculateCommitAlertsInfo(ConnectorConfiguration connector,
			MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase) throws StorageException {
		List<CommitAlerts> commitAlerts = null;
		int totalCommitAlertsFromAllCommits = 0;
		if (CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connector)) {
			CommitAlertIndex commitAlertIndex = openIndexInProject(CommitAlertIndex.class);
			// Comments cover only commits not already in the stored delta, while the total counts
			// alerts over all relevant commits. Example: relevant commits a, b and c with 1, 2 and
			// 3 alerts and a stored delta covering a and b; comments use the 3 alerts of c, and
			// the total is 6.
			commitAlerts = commitAlertIndex.getEntries(getRelevantCommitsForAlertComments(mergeRequestIdentifier, mergeBase));
			// Null entries in the returned list are dropped before the list is used.
			commitAlerts.removeIf(Objects::isNull);
			List<CommitAlerts> allCommitAlerts = commitAlertIndex.getEntries(mergeBase.getRelevantCommits());
			allCommitAlerts.removeIf(Objects::isNull);
			for (CommitAlerts alerts : allCommitAlerts) {
				totalCommitAlertsFromAllCommits += alerts.getAlertCount();
			}
		}

		// When the integration is disabled, the info holds a null list and a total of 0, which
		// calculateCommitAlertsComments treats as no alerts.
		return new CommitAlertsInfo(commitAlerts, totalCommitAlertsFromAllCommits);
	}


	/**
	 * Stores the categorized finding churn, precomputed finding counts, spec item delta, test gap
	 * states and critical changes for the merge request. The stored merge base is what
	 * getRelevantCommitsForAlertComments subtracts on the next run.
	 */
	@Override
	protected void persistVotingInput(MergeRequestAnnotationInput input) throws StorageException {
		FindingDeltaWithExclusions findingDelta = input.getFindingDeltaWithExclusions();
		MergeRequestFindingChurnList categorizedChurnList =
				MergeRequestFindingChurnList.fromFindingDeltaWithExclusions(findingDelta, input.sourceCommit);

		MergeRequestFindingCount precomputedCounts = findingDelta.countFindings();

		// Stays null when no test gap info was calculated, so the delta records no test gap
		// states.
		CounterSet<ETestGapState> testGapStates = null;
		if (input.testGapInfo != null) {
			testGapStates = input.testGapInfo.testGapStates();
		}

		mergeRequestDeltaIndex.updateDelta(input.mergeRequest.identifier, input.mergeBase, categorizedChurnList,
				input.impactedSpecItemsDelta, testGapStates, input.criticalChangeInfo, precomputedCounts);
	}

	@Override
	protected EVotingState performVoting(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		EVotingState votingState = EVotingState.UNVOTED;

		// Boolean.parseBoolean returns false for a missing option, so this skip is opt-in. When it
		// is enabled and no code churn reached the merge request, nothing is annotated and UNVOTED
		// is returned.
		if (Boolean.parseBoolean(schedulingParams.connector()
				.getOptionValue("Skip Voting on merge requests without relevant changes"))) {
			List<TokenElementChurnWithOriginInfo> codeChangesThatContributedToTheMergeRequest =
					getMergeChurnFromTo(input.mergeBase);
			if (codeChangesThatContributedToTheMergeRequest.isEmpty()) {
				return votingState;
			}
		}

		// An annotation failure does not stop voting. The error is kept and thrown only after the
		// vote has been attempted.
		VotingException votingException = annotateMergeRequest(schedulingParams, input);
		try {
			// Cancellation is checked between annotating and voting. ExecutionCanceledException
			// propagates at once and discards any pending annotation error.
			verifyNotCanceled();
			votingState = addVoteToMergeRequest(schedulingParams, input);
		} catch (ServiceCallException e) {
			LOGGER.atError()
					.withThrowable(e)
					.withMarker(LoggingUtils.INTERACTION)
					.log("Could not annotate merge request {}.", input.mergeRequest.identifier);
			votingException = new VotingException.Error(schedulingParams.schedulingCommit(),
					"Could not annotate merge request " + input.mergeRequest.identifier + ": " + e.getMessage(), e);
		}
		if (votingException != null) {
			throw votingException;
		}
		return votingState;
	}

	/**
	 * Badges and comments are attempted independently, so one failing does not prevent the other.
	 * If both fail, the error from the comments step is returned because it overwrites the first.
	 * StorageException and cancellation propagate directly.
	 */
	private VotingException annotateMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ExecutionCanceledException {
		VotingException votingException = null;

		try {
			annotateMergeRequestWithBadges(schedulingParams, input);
		} catch (ServiceCallException e) {
			logCouldNotAnnotateMergeRequest(input, e);
			votingException = createCouldNotAnnotateError(schedulingParams, input, e);
		}

		try {
			verifyNotCanceled();
			annotateMergeRequestWithComments(schedulingParams, input);
		} catch (ServiceCallException | IOException | JsonSerializationException e) {
			logCouldNotAnnotateMergeRequest(input, e);
			votingException = createCouldNotAnnotateError(schedulingParams, input, e);
		}

		return votingException;
	}

	private static void logCouldNotAnnotateMergeRequest(MergeRequestAnnotationInput input, Exception e) {
		LOGGER.atError()
				.withMarker(LoggingUtils.INTERACTION)
				.withThrowable(e)
				.log("Could not annotate merge request {}.", input.mergeRequest.identifier);
	}

	private static VotingException.Error createCouldNotAnnotateError(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, Exception e) {
		return new VotingException.Error(
				schedulingParams.schedulingCommit(),
				"Could not annotate merge request %s.".formatted(input.mergeRequest.identifier),
				e
		);
	}

	/**
	 * Receives the formatted warning and the template it was formatted from. It is called only
	 * when a line comment limit is exceeded.
	 */
	protected abstract void addLineCommentLimitWarningToDescription(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String message, String messageTemplate
	) throws ServiceCallException, StorageException;

	/**
	 * Returns the platform specific mechanisms that this run should use to annotate the given merge request with
	 * comments that cannot be represented by badges alone.
	 */
	protected abstract Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connector);

	/**
	 * Called from calculateFindingsComments when the findings limit is exceeded, before the limit
	 * warning is added.
	 */
	protected abstract void deleteInlineFindingsCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																		MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException;

	/**
	 * Called from calculateTestGapLineComments when the test gap limit is exceeded, before the
	 * limit warning is added.
	 */
	protected abstract void deleteInlineTestGapCommentsAfterCommentLimitExceeded(SchedulingParameters schedulingParams,
																		MergeRequestAnnotationInput input) throws ServiceCallException, StorageException, ExecutionCanceledException;

	/**
	 * Determines from the repository log which commits belong to the merge request and returns the
	 * files they affect. An empty list lets performVoting skip annotating when that option is on.
	 */
	private List<TokenElementChurnWithOriginInfo> getMergeChurnFromTo(MergeBaseInfo mergeBaseInfo) throws StorageException {
		List<CommitDescriptor> relevantCommitsInMergeRequest =
				MergeRequestUtils.determineRelevantCommitsInMergeRequest(
						repositoryLogIndex,
						mergeBaseInfo
				);

		return AffectedFilesUtils.getAffectedFiles(
				openProjectStorageSystem(),
				relevantCommitsInMergeRequest,
				null
		);
	}

	/**
	 * Returns a supplier so the exception is built only when orElseThrow needs it. The branch type
	 * is passed as "source" or "target" and appears in the message.
	 */
	private static Supplier<StorageException> exceptionForMissingCommit(String branchName, String branchType) {
		return () -> new StorageException(
				"Didn't vote because %s branch %s is not analyzed.".formatted(branchType, branchName));
	}

	/**
	 * Throws StorageException when the commit descriptor index has no common ancestor, for example
	 * when the analyzed history is too short. Commit resolution problems surface as
	 * CommitResolutionException.
	 */
	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			String repositoryIdentifier) throws StorageException, CommitResolutionException {
		MergeBaseInfo resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
						commitDescriptorIndex).orElseThrow(
						() -> new StorageException("Could not find a common ancestor commit for " + sourceCommit + " and " +
								targetCommit + ". Maybe the analyzed history is too short?"));
		return removeCodeCommitsFromOtherRepositories(resolvedMergeParentInfo, repositoryIdentifier);
	}

	/**
	 * Removes code commits of other repositories from the ancestors of the source, as they aren't part of this
	 * repository's merge request.
	 */
	private MergeBaseInfo removeCodeCommitsFromOtherRepositories(MergeBaseInfo mergeBaseInfo, String repositoryIdentifier) throws StorageException {
		// Keeps the merge base, branch point and oldest non-merge ancestor, and filters only the
		// ancestors of the source. The optional parts are unwrapped to null for the constructor.
		return new MergeBaseInfo(mergeBaseInfo.getMergeBase(), mergeBaseInfo.getBranchPoint().orElse(null), mergeBaseInfo.getOldestNonMergeAncestorOfSource().orElse(null),
				CollectionUtils.filterWithException(mergeBaseInfo.getAncestorsOfSource(),
						info -> isCommitRelevantForMergeRequest(repositoryIdentifier, info.getCommit())));
	}

	/**
	 * A commit without a log entry yet is treated as not relevant and is logged. Commits that are
	 * not code commits count for every repository, and code commits count only when their log
	 * entry names this connector.
	 */
	private boolean isCommitRelevantForMergeRequest(String repositoryIdentifier, CommitDescriptor commit) throws StorageException {
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);

		if (repositoryLogEntry == null) {
			LOGGER.warn("Could not determine if commit is relevant for merge request. Log entry not yet available for commit {} on repository {}. Assuming that commit is not relevant.", commit, repositoryIdentifier);
			return false;
		}

		Set<ECommitType> commitTypes = repositoryLogEntry.getCommitTypes();
		// A type set without CODE_COMMIT, including an empty set, is relevant regardless of
		// repository. A null set falls through to the connector check.
		if (commitTypes != null && commitTypes.stream().noneMatch(commitType -> commitType == ECommitType.CODE_COMMIT)) {
			return true;
		}

		return repositoryLogEntry.containsConnectorIdentifier(repositoryIdentifier);
	}

	/**
	 * Computes the finding delta between source and target for the given merge base with
	 * blacklisting option ALL. Findings belonging to other repositories are then filtered out, so
	 * only this connector's findings remain.
	 */
	private FindingDelta determineFindingDelta(MergeBaseInfo mergeBase, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, String repositoryId) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(
				indexLayer.resolveProject(getProjectId()).getPrimaryPublicId(),
				projectStorageSystem, indexLayer);
		BasicFindingsFilterSettings filterSettings = new BasicFindingsFilterSettings();
		filterSettings.setBlacklistingOption(EBlacklistingOption.ALL);
		FilteredFindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit,
				targetCommit, filterSettings, calculationInfo, mergeBase);
		return VotingConnectorUtils.filterFindingsOfOtherRepositories(openProjectStorageSystem(), sourceCommit, mergeBase,
				findingDelta.toFindingDelta(), repositoryId);
	}

	/**
	 * Determines for which commits alert comments should be added to the merge request, leaving out the commits that
	 * were already covered by the previously stored merge request delta.
	 */
	private List<CommitDescriptor> getRelevantCommitsForAlertComments(MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase) throws StorageException {
		Optional<MergeRequestDelta> mergeRequestDelta = this.mergeRequestDeltaIndex.getDelta(mergeRequestIdentifier);

		// Copied into a new ArrayList so removeAll leaves the merge base's own list alone. Because
		// this reads the stored delta, calling it after persistVotingInput has stored this merge
		// base would leave no commits.
		List<CommitDescriptor> relevantCommitDescriptors = new ArrayList<>(mergeBase.getRelevantCommits());
		if (mergeRequestDelta.isPresent()) {
			MergeBaseInfo deltaMergeBase = mergeRequestDelta.get().mergeBase();
			// A stored delta without a merge base subtracts nothing, so every relevant commit gets
			// alert comments.
			if (deltaMergeBase != null) {
				relevantCommitDescriptors.removeAll(deltaMergeBase.getRelevantCommits());
			}
		}
		return relevantCommitDescriptors;
	}

	/**
	 * Badges are posted here only if some badge is enabled and none is configured as a merge
	 * request comment. Badges shown as comments go through addBadgesAsMergeRequestComment on the
	 * comments path instead.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithBadges(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		boolean addBadges = CcpIntegrationFeatureEnablements.isAnyBadgeEnabled(schedulingParams.connector())
							&& !CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector());
		if (!addBadges) {
			return;
		}
		LineCoverageVotingInfo lineCoverageVotingInfo = getLineCoverageVotingInfo(schedulingParams, input);
		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider(), lineCoverageVotingInfo);
		addBadgesToMergeRequest(schedulingParams, input, badgeAsMarkdown);

	}

	/**
	 * VOTING_DISABLED or VOTED becomes COMMENTED when findings line comments or any test gap
	 * comment option is enabled. Other states, such as VOTED_NEGATIVE or VOTED_INCOMPLETE_BUILD,
	 * are returned unchanged.
	 */
	private EVotingState addVoteToMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
			EVotingState state = determineVotingStatesAndAddVotes(schedulingParams, input);
			if (state == EVotingState.VOTING_DISABLED || state == EVotingState.VOTED) {
				if (shouldCommentOnMergeRequest(schedulingParams)) {
					state = EVotingState.COMMENTED;
				}
			}
			return state;
	}

	/**
	 * Protected hook that by default follows the connector's findings voting flag.
	 */
	protected boolean shouldAddFindingsVoteOnMergeRequest(SchedulingParameters schedulingParams) {
		return CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(schedulingParams.connector());
	}

	/**
	 * Evaluates the findings, test gap and coverage votes in this order, since Java evaluates
	 * arguments left to right. All three run even when an earlier one decides the outcome, and
	 * their states are merged by combineVotingStates.
	 */
	protected EVotingState determineVotingStatesAndAddVotes(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		return combineVotingStates(
				createFindingsVote(schedulingParams, input),
				createTestGapsVote(schedulingParams, input),
				createTestCoverageVote(schedulingParams, input));
	}

	private EVotingState createFindingsVote(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input) throws ServiceCallException, StorageException {
		// With findings voting off, VOTING_DISABLED is returned without building any voting info.
		if (!shouldAddFindingsVoteOnMergeRequest(schedulingParameters)) {
			return EVotingState.VOTING_DISABLED;
		}
		FindingsVotingInfo findingsVotingInfo = new FindingsVotingInfo(input.getAddedRedFindings(),
				input.getAddedYellowFindings(),
				CcpIntegrationFeatureEnablements.isIgnoreYellowFindingsForVotesEnabled(
						schedulingParameters.connector()));
		return addFindingsVote(findingsVotingInfo, schedulingParameters, input);
	}

	private EVotingState createTestGapsVote(SchedulingParameters schedulingParameters,
		MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		// Computes the voting info from storage and the external uploads condition. Only a
		// disabled integration short-circuits; every other checker result is passed to
		// addTestGapsVote.
		TestGapVotingInfo testGapVotingInfo = VotingConnectorUtils.computeTestGapVotingInfo(openProjectStorageSystem(),
			getExternalUploadsVotingCondition(), schedulingParameters, input);

		if (testGapVotingInfo.getVotingRequirementsCheckerResult() == TEST_GAP_INTEGRATION_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}

		return addTestGapsVote(testGapVotingInfo, schedulingParameters, input);
	}

	/**
	 * Default behaviour: a positive vote or any checker result other than BUILD_INCOMPLETE gives
	 * VOTING_DISABLED. Only a non-positive vote with an incomplete build gives
	 * VOTED_INCOMPLETE_BUILD, which then wins in combineVotingStates. Subclasses override this to
	 * vote.
	 */
	protected EVotingState addTestGapsVote(
			TestGapVotingInfo testGapVotingInfo,
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException {
		if (testGapVotingInfo.isPositiveVote()) {
			return EVotingState.VOTING_DISABLED;
		}

		if (testGapVotingInfo.getVotingRequirementsCheckerResult() == BUILD_INCOMPLETE) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		}
		return EVotingState.VOTING_DISABLED;
	}

	private LineCoverageVotingInfo getLineCoverageVotingInfo(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input) throws StorageException {
		// The supplier is created on the first call and reused by this instance, so the badge path
		// and the coverage vote share one computation. Later calls get the result memoized for the
		// first parameters and input.
		if (lineCoverageVotingInfoSupplier == null) {
			lineCoverageVotingInfoSupplier = SupplierWithException.memoize(
					() -> VotingConnectorUtils.computeLineCoverageVotingInfo(openProjectStorageSystem(),
							getExternalUploadsVotingCondition(), schedulingParameters, input));
		}

		return lineCoverageVotingInfoSupplier.get();
	}

	private EVotingState createTestCoverageVote(SchedulingParameters schedulingParameters,
		MergeRequestAnnotationInput input) throws StorageException, ServiceCallException {
		LineCoverageVotingInfo lineCoverageVotingInfo = getLineCoverageVotingInfo(schedulingParameters, input);

		// A disabled coverage vote short-circuits; any other checker result goes to
		// addTestCoverageVote.
		if (lineCoverageVotingInfo.getVotingRequirementsCheckerResult() == TEST_COVERAGE_VOTING_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}

		return addTestCoverageVote(lineCoverageVotingInfo, schedulingParameters, input);
	}

	/**
	 * By default coverage never casts a vote; platforms that vote on coverage override this.
	 */
	protected EVotingState addTestCoverageVote(LineCoverageVotingInfo coverageVotingInfo,
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		return EVotingState.VOTING_DISABLED;
	}

	/**
	 * Determines the overall voting state based on the given {@link EVotingState}s.
	 */
	private static EVotingState combineVotingStates(EVotingState... votingStates) {
		// Priority order: incomplete build, negative, positive, then VOTED; any other mix
		// collapses to VOTING_DISABLED, for example UNVOTED or COMMENTED alone. Example:
		// VOTED_POSITIVE, VOTED_INCOMPLETE_BUILD and VOTING_DISABLED yield VOTED_INCOMPLETE_BUILD.
		Set<EVotingState> states = Arrays.stream(votingStates).collect(Collectors.toSet());

		if (states.contains(VOTED_INCOMPLETE_BUILD)) {
			return VOTED_INCOMPLETE_BUILD;
		}
		if (states.contains(VOTED_NEGATIVE)) {
			return VOTED_NEGATIVE;
		} else if (states.contains(VOTED_POSITIVE)) {
			return VOTED_POSITIVE;
		} else if (states.contains(EVotingState.VOTED)) {
			return EVotingState.VOTED;
		} else {
			return EVotingState.VOTING_DISABLED;
		}
	}

	private static boolean shouldCommentOnMergeRequest(SchedulingParameters schedulingParameters) {
		// True if findings line comments or any test gap comment option is enabled. The boolean
		// operator is the non-short-circuit one, so both flags are read.
		return CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(
				schedulingParameters.connector())
			   | CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(
				schedulingParameters.connector());
	}

	/**
	 * Annotates the merge request from {@link MergeRequestAnnotationInput#mergeRequest} with comments.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithComments(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException, ExecutionCanceledException, IOException, JsonSerializationException {
		// The whole body repeats for each mechanism the subclass returns, recomputing the comments
		// each time; an empty set posts nothing.
		for (MergeRequestAnnotationMechanism mechanism : getMergeRequestAnnotationMechanisms(schedulingParams.connector())) {
			// Starts from the commit alert comments. The result is a new ArrayList, so findings
			// and test gap comments can be appended to it.
			List<IReviewComment> reviewComments = calculateCommitAlertsComments(schedulingParams, input);

			if (CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(schedulingParams.connector())) {
				reviewComments.addAll(calculateFindingsComments(schedulingParams, input));
			}

			List<RepositoryReviewComment> testGapComments = new ArrayList<>();
			// Test gap comments are built whenever the requirements checker is satisfied, even if
			// line comments are off, because the summary comment uses them as well.
			if (canAddTestGapLineComments(schedulingParams, input)) {
				testGapComments = createTestGapComments(input, schedulingParams.linkProvider());
			}

			// Test gap line comments need a non-empty comment list and the line comment option.
			// The limit check can still replace them with an empty list and a warning in the
			// description.
			if (!testGapComments.isEmpty() &&
					CcpIntegrationFeatureEnablements.isTestGapLineCommentsEnabled(schedulingParams.connector())) {
				reviewComments.addAll(calculateTestGapLineComments(schedulingParams, input, testGapComments));
			}

			addInlineComments(schedulingParams, input, reviewComments, mechanism);
			// Runs even without test gaps, so that an earlier summary comment is deleted.
			if (CcpIntegrationFeatureEnablements.isTestGapSummaryCommentEnabled(schedulingParams.connector())) {
				addTestGapSummaryComment(schedulingParams, input, testGapComments);

			}
			if (CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector())) {

				addBadgesAsMergeRequestComment(schedulingParams, input);

			}
		}
	}

	// do nothing by default
	protected void addBadgesAsMergeRequestComment(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws ServiceCallException {
		// Subclasses that support badges as a comment override this. It is reached from
		// annotateMergeRequestWithComments when that option is on, instead of the badge path.
		return;
	}

	/**
	 * Checks if the requirements for adding test gap line comments are met.
	 */
	public ETestingIntegrationRequirementsCheckerResult checkTestGapLineCommentsRequirements(
			SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input
	) throws StorageException {
		// Checks against the scheduling commit and the external uploads voting condition. The
		// isRequirementsFulfilled result drives canAddTestGapLineComments.
		return new TestingIntegrationRequirementsChecker(
				openProjectStorageSystem(),
				schedulingParameters.schedulingCommit(),
				getExternalUploadsVotingCondition()
		).checkLineCommentsRequirements(schedulingParameters, input);
	}

	/**
	 * Checks if the requirements for adding test gap line comments are met.
	 */
	@VisibleForTesting
	public boolean canAddTestGapLineComments(SchedulingParameters schedulingParameters, MergeRequestAnnotationInput input) throws StorageException {
		return checkTestGapLineCommentsRequirements(schedulingParameters, input).isRequirementsFulfilled();
	}

	/**
	 * Example: with a limit of 20 and 25 generated comments, existing inline findings comments are
	 * deleted, a warning with the added-finding count and a details link goes into the
	 * description, and an empty list is returned. The limit is compared with the comment count,
	 * which can differ from the finding count when aggregation groups findings.
	 */
	@VisibleForTesting
	public List<RepositoryReviewComment> calculateFindingsComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException, ServiceCallException, ExecutionCanceledException {
		List<RepositoryReviewComment> reviewComments = createFindingsComments(schedulingParams, input);
		if (isTooManyFindingsAnnotations(reviewComments.size(), schedulingParams)) {
			deleteInlineFindingsCommentsAfterCommentLimitExceeded(schedulingParams, input);
			addLineCommentLimitWarningToDescription(schedulingParams,
					input, String.format(
							"There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.",
							input.getAddedFindingsForLineComments().size(),
							schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier)
					),
					"There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details."
			);
			return Collections.emptyList();
		}
		return reviewComments;
	}

	@VisibleForTesting
	public List<RepositoryReviewComment> createFindingsComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException {
		CommitDescriptor sourceCommit = input.sourceCommit;
		// Comments are anchored at the source commit. Findings are clustered only when comment
		// aggregation is enabled, and each added finding is logged for that commit.
		ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(sourceCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				CcpIntegrationFeatureEnablements.isCommentAggregationEnabled(schedulingParams.connector()),
				reviewCommentTriggerParameters);
		List<TrackedFinding> addedFindingsForVoting = input.getAddedFindingsForLineComments();
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
				reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView,
				sourceCommit,
				schedulingParams.linkProvider()
		);
		List<RepositoryReviewComment> reviewComments = reviewCommentEngine.getReviewComments(addedFindingsForVoting);
		logCommentedFindingsForCommit(sourceCommit, addedFindingsForVoting);
		return reviewComments;
	}

	@VisibleForTesting
	public List<RepositoryReviewComment> calculateTestGapLineComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input, List<RepositoryReviewComment> testGapComments) throws StorageException, ExecutionCanceledException, ServiceCallException {
		// Same limit handling as for findings. requireNonNull throws NullPointerException if
		// testGapInfo is null, but that line is reached only when the limit is exceeded.
		if (isTooManyTestGapAnnotations(testGapComments.size(), schedulingParams)) {
			deleteInlineTestGapCommentsAfterCommentLimitExceeded(schedulingParams, input);
			addLineCommentLimitWarningToDescription(schedulingParams,
					input, String.format(
							"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.",
							Objects.requireNonNull(input.testGapInfo).untestedMethods().size(),
							schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier)
					),
					"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details."
			);
			return Collections.emptyList();
		}
		return testGapComments;
	}

	@VisibleForTesting
	public List<RepositoryReviewComment> createTestGapComments(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) throws StorageException {
		CommitDescriptor sourceCommit = input.sourceCommit;
		// Throws NullPointerException when the input has no test gap info. Clustering is always
		// off for test gap comments.
		List<AssessedMethodData> untestedMethods = Objects.requireNonNull(input.testGapInfo).untestedMethods();
		ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(sourceCommit);
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(false, reviewCommentTriggerParameters);
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
				reviewCommentTriggerParameters,
				findingClusterStrategy, repositoryPathView,
				sourceCommit, linkProvider
		);
		List<RepositoryReviewComment> reviewComments =
				reviewCommentEngine.getReviewCommentsForTestGaps(untestedMethods, input.mergeRequest.identifier);

		logCommentedTestGapsForCommit(sourceCommit, untestedMethods);
		return reviewComments;
	}

	@VisibleForTesting
	public static boolean isTooManyFindingsAnnotations(int amountOfAnnotations,
													   SchedulingParameters schedulingParams) {
		// Strictly greater: with a limit of 10, exactly 10 comments are still posted, while 11
		// exceed the limit.
		return amountOfAnnotations > getDetailedLineCommentsLimitForFindings(schedulingParams.connector());
	}

	@VisibleForTesting
	public static boolean isTooManyTestGapAnnotations(int amountOfAnnotations,
													  SchedulingParameters schedulingParams) {
		// Uses the separate test gap limit, with the same strict comparison as for findings.
		return amountOfAnnotations > getDetailedLineCommentsLimitForTestGaps(schedulingParams.connector());
	}

	@VisibleForTesting
	public List<IReviewComment> calculateCommitAlertsComments(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input) throws StorageException {
		List<IReviewComment> reviewComments = new ArrayList<>();
		// A null or empty alert list, as produced when the integration is disabled, yields an
		// empty mutable list.
		if (input.commitAlerts != null && !input.commitAlerts.isEmpty()) {
			for (CommitAlerts alerts : input.commitAlerts) {
				// One engine per alerted commit: its parameters come from that commit, while the
				// comments are anchored at the source commit.
				ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(alerts.getCommit());
				IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(false, reviewCommentTriggerParameters);
				ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
						reviewCommentTriggerParameters,
						findingClusterStrategy, repositoryPathView,
						input.sourceCommit,
						schedulingParams.linkProvider()
				);

				reviewComments.addAll(reviewCommentEngine.getReviewCommentsForAlerts(alerts));
				logCommentedAlertsForCommit(alerts.getCommit(), alerts);
			}
		}

		return reviewComments;
	}

	private void addTestGapSummaryComment(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<RepositoryReviewComment> testGapComments
	) throws ServiceCallException, JsonSerializationException, IOException {

		// Deletion comes first, so a stale summary disappears even when no test gaps remain.
		deleteExistingTestGapSummaryComments(schedulingParams, input);

		if (testGapComments.isEmpty()) {
			return;
		}

		String commentContent = CcpCommentUtils.createTestGapSummaryCommentMarkdownContent(
				schedulingParams,
				testGapComments,
				input.mergeRequest.identifier
		);
		postTestGapSummaryComment(schedulingParams, input.mergeRequest.getId(), commentContent);
	}

	protected abstract void deleteExistingTestGapSummaryComments(SchedulingParameters schedulingParams,
		MergeRequestAnnotationInput input) throws ServiceCallException, JsonSerializationException, IOException;

	protected abstract void postTestGapSummaryComment(
 SchedulingParameters schedulingParams, long mergeRequestId,
		String commentContent) throws ServiceCallException, IOException;

	/**
	 * Posts the collected comments with the given mechanism; it is called once per mechanism in
	 * annotateMergeRequestWithComments.
	 */
	protected abstract void addInlineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism
	) throws StorageException, ServiceCallException;

	/**
	 * Receives the markdown built by buildMergeRequestMarkdownContent, including line coverage
	 * info.
	 */
	protected abstract void addBadgesToMergeRequest(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, String badgeMarkdown
	) throws StorageException, ServiceCallException;

	/**
	 * Subclasses post the findings vote and report the resulting state, which is merged by
	 * combineVotingStates.
	 */
	protected abstract EVotingState addFindingsVote(
			FindingsVotingInfo findingsVotingInfo,
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws StorageException, ServiceCallException;

	public static String getRepositoryPath(ConnectorConfiguration connectorConfiguration) {
		// Returns the raw value of the connector option named Repository Path.
		return connectorConfiguration.getOptionValue("Repository Path");
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the commit descriptor store to the superclass's read stores.
		return CollectionUtils.unionSet(super.getReadStores(), CollectionUtils.asHashSet("commit-descriptors"));
	}

	@Override
	public Set<String> getWriteStores() {
		// Declares the merge request and delta stores as written, matching updateDelta in
		// persistVotingInput and the merge request refresh.
		return CollectionUtils.unionSet(super.getWriteStores(), CollectionUtils.asHashSet("merge-request-delta",
				"merge-requests"));
	}

	public boolean canCauseSchedulingConflicts() {
		// This trigger always reports that it cannot cause scheduling conflicts.
		return false;
	}

	@VisibleForTesting
	public String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		// Builds badges without line coverage info; the badge path in
		// annotateMergeRequestWithBadges uses the protected overload with that info.
		return buildMergeRequestMarkdownContent(input, linkProvider, null);
	}

	protected String buildMergeRequestMarkdownContent(
			MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider,
			@Nullable LineCoverageVotingInfo lineCoverageVotingInfo
	) {
		// Combines the requirements-connector lookup with the subclass formatting hooks and passes
		// them to input.buildMergeBadgesAsMarkdown.
		boolean projectHasRequirementsConnector = hasProjectRequirementsConnector();
		return input.buildMergeBadgesAsMarkdown(linkProvider, projectHasRequirementsConnector,
				shouldIncludeTestGapBadge(), shouldIncludeCriticalChangeBadges(),
				appendSizeValuesToMarkdownImage(), omitTitleInMarkdownImage(), lineCoverageVotingInfo);
	}

	@VisibleForTesting
	public boolean hasProjectRequirementsConnector() {
		try {
			// If the MetaIndex cannot be opened, the error is logged and treated as no
			// requirements connector, so badge rendering does not fail on it.
			return VotingConnectorUtils.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);
		} catch (StorageException e) {
			LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
			return false;
		}
	}

	protected static boolean isBadgeSetToTopPosition(ConnectorConfiguration connector) {
		// True when the findings badge position is TOP; a helper for subclasses.
		return VotingConnectorUtils.getFindingsBadgePosition(connector) == EFindingsBadgePosition.TOP;
	}

	/**
	 * The formatting hooks default to images without size values, titles kept, and test gap and
	 * critical change badges included; subclasses override them per platform.
	 */
	protected boolean appendSizeValuesToMarkdownImage() {
		return false;
	}

	protected boolean omitTitleInMarkdownImage() {
		return false;
	}

	protected boolean shouldIncludeTestGapBadge() {
		return true;
	}

	protected boolean shouldIncludeCriticalChangeBadges() {
		return true;
	}

	/**
	 * Hands the merge request stored in the input to the superclass.
	 */
	@Override
	protected MergeRequest getMergeRequest(MergeRequestAnnotationInput mergeRequestAnnotationInput) {
		return mergeRequestAnnotationInput.mergeRequest;
	}

	@Override
	protected List<CommitTreeNode> getCommitTreeNodes(MergeRequestAnnotationInput mergeRequestAnnotationInput) throws StorageException {
		// Returns the memoized tree loaded for the current scheduling parameters; the input is not
		// used.
		return commitTreeNodesSupplier.get();
	}

	@Override
	protected BuildCompletenessStatus getBuildCompletenessStatus(MergeRequestAnnotationInput input) {
		// Build completeness is read from the pipeline info of the merge request.
		return input.mergeRequest.buildPipelineInfo.getBuildCompletenessStatus();
	}

}
