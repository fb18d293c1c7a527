/*
 * Annotates merge requests on a code-hosting platform with findings, badges, test gaps, line
 * coverage, commit alerts and metric badges, and casts a vote on them, while subclasses supply
 * every platform call. The public calculateVotingInput loads the stored merge request for the
 * latest logged revision and refreshes it from the platform. It skips deleted or closed merge
 * requests and those whose target branch is excluded from voting. It then resolves the source and
 * target commits and the merge base, and gathers all results into one MergeRequestAnnotationInput.
 * persistVotingInput writes the finding churn and test gap states to the delta index, and
 * performVoting posts badges and comments before it combines the per-topic votes. openIndexes and
 * initializeForSchedulingParameters must run before the input is calculated, because they set the
 * indexes, the provider and the suppliers it reads.
 */
package com.melnevo.index.merge_request;

import com.google.common.base.Suppliers;
import com.melnevo.index.links.MelnevoCommitLinkProvider;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfiguration;
import com.melnevo.core.analysis.configuration.model.option.metric_badges.MetricBadgesConfigurationEntry;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.committree.CommitTreeNode;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;
import com.melnevo.index.findings.calculation.AffectedFilesUtils;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.ExtendedFindingDelta;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;
import com.melnevo.index.findings.calculation.TokenElementChurnWithOriginInfo;
import com.melnevo.index.merge_request.comments.RepositoryPathMapper;
import com.melnevo.index.merge_request.comments.ReviewCommentEngine;
import com.melnevo.index.merge_request.comments.ReviewCommentEngineParameters;
import com.melnevo.index.merge_request.comments.cluster.IFindingClusterStrategy;
import com.melnevo.index.merge_request.comments.comments.IReviewComment;
import com.melnevo.index.merge_request.metrics.IMergeRequestMetricGroupEvaluationResult;
import com.melnevo.index.merge_request.metrics.IMergeRequestSingleMetricAssessmentEvaluationResult;
import com.melnevo.index.merge_request.metrics.MergeRequestMetricThresholdsInfo;
import com.melnevo.index.merge_request.testcoverage.MergeRequestLineCoverageCalculator;
import com.melnevo.index.merge_request.testcoverage.TestCoverageDeltaInfo;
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
import com.melnevo.index.repository.git.common.LineCoverageVotingInfo;
import com.melnevo.index.repository.git.common.TestGapVotingInfo;
import com.melnevo.index.repository.git.common.TestingIntegrationRequirementsChecker;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;
import com.melnevo.index.requirements_tracing.merge_request.ImpactedSpecItemsDelta;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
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
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Platform-agnostic base class for traversing merge requests, and annotating them with
 * findings, findings badges, test gaps, and test coverage information if available.
 * <p>
 * The type parameters are the platform-specific merge request type and the
 * platform-specific build job type.
 */
public abstract class MergeRequestAnnotationTriggerBase<PlatformSpecificMergeRequest, PlatformSpecificBuildJob>
        extends CommitVotingTriggerBase<MergeRequestAnnotationInput> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Holds the merge requests by revision. It is set in openIndexes, read to find and refresh the
	 * merge request for a scheduled revision, and updated when the platform state differs.
	 */
	private MergeRequestIndex mergeRequestIndex;
	/**
	 * Per-merge-request delta store. It receives the churn and merge base in persistVotingInput,
	 * and it is read back to tell which commits were already covered by an earlier calculation.
	 */
	private MergeRequestDeltaIndex mergeRequestDeltaIndex;
	/**
	 * Platform adapter, created anew for each scheduling parameter set. It fetches the platform's
	 * merge request and converts it into the platform-neutral MergeRequest.
	 */
	private MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> mergeRequestProvider;
	/**
	 * Memoized, so the branch pointer index is opened on first use only and then reused for the
	 * rest of this scheduling parameter set.
	 */
	private SupplierWithException<GitBranchPointerIndex, StorageException> branchPointerIndexSupplier;
	/**
	 * Memoized list of all commit tree nodes of the connector's repository. Loading the tree
	 * happens at most once per scheduling parameter set, and getCommitTreeNodes hands out the same
	 * list.
	 */
	private SupplierWithException<List<CommitTreeNode>, StorageException> commitTreeNodesSupplier;
	/**
	 * Memoized include/exclude rules for target branches that may receive votes. It is used with
	 * the default-branch exception in isTargetBranchVoteExcluded.
	 */
	private Supplier<IncludeExcludeRegexSupport> includedBranchesForVotingCheckSupplier;

	/**
	 * Opens the {@link MergeRequestIndex} and the {@link MergeRequestDeltaIndex} to be
	 * able to read and write to them.
	 */
	@Override
	protected void openIndexes(CommitDescriptor schedulingCommit) throws StorageException {
		// The base class indexes must be open first; only then are the two merge request indexes
		// of this project attached.
		super.openIndexes(schedulingCommit);
		mergeRequestIndex = openIndexInProject(MergeRequestIndex.class);
		mergeRequestDeltaIndex = openIndexInProject(MergeRequestDeltaIndex.class);
	}

	/**
	 * Rebuilds the provider and the three suppliers whenever the scheduling parameters change, so
	 * no connector's data leaks into another's run. All suppliers are lazy, so no index is opened
	 * or tree loaded until the first get.
	 */
	@Override
	protected void initializeForSchedulingParameters(SchedulingParameters schedulingParameters)
			throws StorageException, ServiceCallException {
		mergeRequestProvider = createMergeRequestProvider(schedulingParameters);
		// System.currentTimeMillis() sits inside the lambda, so the read timestamp is taken when
		// the supplier first runs, not when it is built.
		branchPointerIndexSupplier = SupplierWithException.memoize(() -> openNamedIndexInProject(
				GitBranchPointerIndex
						.createIndexName(schedulingParameters.connector().getIdentifier()),
				GitBranchPointerIndex.class, HistoryAccessOption.readTimestamp("d", System.currentTimeMillis())));
		// The commit tree index is opened with no history access option, and the whole tree is
		// loaded only to flatten it into a node list for linear searches.
		commitTreeNodesSupplier = SupplierWithException.memoize(() -> ((CommitTreeIndex) openNamedIndexInProject(
				CommitTreeIndex
						.getIndexNameForRepository(schedulingParameters.connector().getIdentifier()),
				CommitTreeIndex.class, null)).loadTree().getAllNodes());
		includedBranchesForVotingCheckSupplier = Suppliers
				.memoize(() -> VotingConnectorUtils.getOnBranchVoteIncludeExcludePatterns(schedulingParameters.connector()));
	}

	/** Setter is needed for mocking in tests */
	@TestOnly
	public void setIncludedBranchesForVotingCheckSupplier(Supplier<IncludeExcludeRegexSupport> includedBranchesForVotingCheckSupplier) {
		// The given supplier is wrapped in a memoizing one, so a test supplier, like the real one,
		// is queried at most once.
		this.includedBranchesForVotingCheckSupplier = Suppliers
				.memoize(includedBranchesForVotingCheckSupplier::get);
	}


	/**
	 * Runs the base class checks first; each check may end the run by throwing. Then a
	 * merge-request-specific early check runs, and it gets getOriginalBranchName to map renamed
	 * branch names back.
	 */
	@Override
	protected void skipVotingIfPossible(CommitDescriptor schedulingCommit) throws StorageException, VotingException {
		super.skipVotingIfPossible(schedulingCommit);
		SkipMergeRequestCalculationEarlyChecker.skipCalculationEarlyIfPossible(openProjectStorageSystem(), schedulingCommit,
				this::getOriginalBranchName);
	}

	/**
	 * Maps a branch name that the commit tree renamed back to its original name by inverting the
	 * stored original-to-renamed mapping. A name absent from the inverted map is returned
	 * unchanged, so unrenamed branches pass through.
	 */
	private String getOriginalBranchName(String repoId, String renamedBranchName) throws StorageException {
		CommitTreeIndex commitTreeIndex = openProjectStorageSystem().openIndex(
				CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repoId),
				null,
				null
		);
		Map<String, String> renamedToOriginalBranchNamesMap = CollectionUtils
				.inverseMap(BranchRenamingCommitTreeFacade.loadSortedRenameMapping(commitTreeIndex).toMap());
		if (renamedToOriginalBranchNamesMap.containsKey(renamedBranchName)) {
			return renamedToOriginalBranchNamesMap.get(renamedBranchName);
		}
		return renamedBranchName;
	}

	protected abstract MergeRequestProvider<PlatformSpecificMergeRequest, PlatformSpecificBuildJob> createMergeRequestProvider(
			SchedulingParameters schedulingParameters) throws StorageException, ServiceCallException;

	/**
	 * A log entry is worth voting on only when a merge request is stored for its revision; other
	 * revisions are ignored.
	 */
	@Override
	protected boolean isRelevantLogEntry(RepositoryLogEntryAggregate repositoryLogEntry) throws StorageException {
		return mergeRequestIndex.getMergeRequest(repositoryLogEntry.getRevision()).isPresent();
	}

	/**
	 * Order matters here. The merge request is refreshed first so that deleted, closed or excluded
	 * ones throw a skip before any commit is resolved. Then the target is resolved before the
	 * source, and only after that is the heavy input computed.
	 */
	@Override
	protected Pair<MergeRequest, MergeRequestAnnotationInput> calculateVotingInput(
			SchedulingParameters schedulingParameters) throws StorageException, VotingException {

		// A revision that passed isRelevantLogEntry should have a merge request; if it has since
		// been removed, a StorageException names the revision.
		MergeRequest mergeRequest = mergeRequestIndex.getMergeRequest(schedulingParameters.latestLogForConnector().getRevision())
				.orElseThrow(() -> new StorageException(
						"No merge request found for revision: " + schedulingParameters.latestLogForConnector().getRevision()));

		// The refreshed copy replaces the stored one, so the later steps use the platform's
		// current target branch and status.
		mergeRequest = updateMergeRequestIfNeeded(mergeRequest);
		CommitDescriptor targetCommit = resolveTargetCommit(mergeRequest);
		CommitDescriptor sourceCommit = resolveLastFullyAnalyzedCommit(schedulingParameters);

		try {
			return Pair.createPair(mergeRequest,
					calculateVotingInput(schedulingParameters, mergeRequest, sourceCommit, targetCommit));
		} catch (CommitResolutionException e) {
			// Failures to resolve commits while building the input are reported as voting errors
			// tied to the source commit, so they show up against the source branch.
			throw new VotingException.Error(sourceCommit, e);
		}
	}

	/**
	 * Finds the most recent fully-analyzed commit on the source branch.
	 */
	private CommitDescriptor resolveLastFullyAnalyzedCommit(SchedulingParameters schedulingParameters)
			throws StorageException {
		// The branch of the latest commit the connector saw is taken as the merge request's source
		// branch.
		String sourceBranchName = schedulingParameters.latestCommitForConnector().getBranchName();
		return getSourceCommit(schedulingParameters, sourceBranchName).orElseThrow(
				exceptionForMissingCommit(sourceBranchName, "source"));
	}

	/**
	 * Looks up the newest commit on the target branch, first in the commit cache and then through
	 * the branch pointer index. If both fail, it throws a StorageException saying the target
	 * branch is not analyzed.
	 */
	private CommitDescriptor resolveTargetCommit(MergeRequest mergeRequest) throws StorageException {
		String targetBranchName = mergeRequest.targetBranch;
		Optional<CommitDescriptor> targetCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(targetBranchName);
		if (targetCommit.isEmpty()) {
			targetCommit = findTargetCommitViaRepository(targetBranchName);
		}

		return targetCommit.orElseThrow(
				exceptionForMissingCommit(targetBranchName, "target"));
	}

	/**
	 * Chooses which source commit to vote on by comparing the cached latest commit with the
	 * scheduling commit. Equal timestamps use the cached commit, and an older cached commit logs
	 * an error and yields empty. A newer cached commit defers to the branch's analysis state, as
	 * the block comment below explains.
	 */
	private Optional<CommitDescriptor> getSourceCommit(
			SchedulingParameters schedulingParams,
			String sourceBranchName
	) throws StorageException {

		Optional<CommitDescriptor> sourceCommit = commitsOnBranchCache.getLatestCommitOnBranchFromCache(sourceBranchName);
		if (sourceCommit.isEmpty()) {
			// Branch is missing from the commit descriptor index, so fall back to the repository
			return findTargetCommitViaRepository(sourceBranchName);
		}
		CommitDescriptor latestCommitForBranch = sourceCommit.get();
		// Example: both the scheduling commit and the latest cached commit are at 1000, so that
		// commit is voted on as is.
		if (latestCommitForBranch.getTimestamp() == schedulingParams.schedulingCommit().getTimestamp()) {
			return sourceCommit;
		}
		// Example: cached latest at 900 and scheduling commit at 1000 give empty, and the caller
		// then throws the "source branch is not analyzed" exception.
		if (latestCommitForBranch.getTimestamp() < schedulingParams.schedulingCommit().getTimestamp()) {
			LOGGER.error(
					"Trigger is scheduled with a commit that is newer than the latest commit in the commit descriptor index. This should never happen!");
			return Optional.empty();
		}
		/*
		 * The latest commit for the branch is newer than the scheduling commit. If the branch analysis timestamp is
		 * newer than the scheduling commit as well, the analyzed state is used. An analysis timestamp of 0 falls back
		 * to the scheduling commit.
		 */
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(sourceBranchName);
		// Example with scheduling 1000 and cached latest 1500: analysis at 1200 gives (branch,
		// 1200); analysis at 0 gives the scheduling commit; analysis at 900, or no analysis state,
		// falls through to the cached commit at 1500.
		if (analysisState != null && analysisState.getTimestamp() > schedulingParams.schedulingCommit().getTimestamp()) {
			return Optional.of(new CommitDescriptor(sourceBranchName, analysisState.getTimestamp()));
		}
		if (analysisState != null && analysisState.getTimestamp() == 0) {
			return Optional.of(schedulingParams.schedulingCommit());
		}
		return sourceCommit;
	}

	/**
	 * Resolves a branch through the repository. The branch pointer index gives the head SHA, and a
	 * linear scan of the commit tree nodes then finds the node with that revision. Empty is
	 * returned when the branch has no pointer or no node matches, and this method serves both
	 * source and target branches.
	 */
	private Optional<CommitDescriptor> findTargetCommitViaRepository(String branchName) throws StorageException {
		String targetCommitSha = branchPointerIndexSupplier.get()
				.getCommitForBranchPointer(branchName);
		if (targetCommitSha == null) {
			return Optional.empty();
		}
		for (CommitTreeNode node : commitTreeNodesSupplier.get()) {
			if (node.getRevision()
					.getRevision()
					.equals(targetCommitSha)) {
				// The adjusted commit descriptor of the node is returned rather than a raw
				// descriptor built from the SHA.
				return Optional.of(node.getAdjustedCommitDescriptor());
			}
		}
		return Optional.empty();
	}

	/**
	 * Refreshes the stored merge request from the platform and decides whether voting can go on. A
	 * deleted merge request is removed from the index, and a non-open one is updated or removed.
	 * An excluded target branch still gets its index entry updated. Each of these three cases
	 * throws a Skipped exception that carries the latest source commit, and only open, included
	 * merge requests are returned.
	 */
	private MergeRequest updateMergeRequestIfNeeded(MergeRequest mergeRequest)
			throws StorageException, VotingException {
		LOGGER.traceEntry("Update merge request {} if needed", mergeRequest.identifier);

		try {
			PlatformSpecificMergeRequest platformMergeRequest = mergeRequestProvider
					.getPlatformMergeRequest(mergeRequest.identifier.id);
			if (platformMergeRequest == null) {
				LOGGER.debug("Merge request {} was deleted.", mergeRequest.identifier);
				// The deleted merge request is removed before the skip is thrown, so later log
				// entries for it no longer count as relevant.
				mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
				throw VotingException.Skipped.noLongerExists(mergeRequest.identifier,
						getLatestCommitOnSourceBranch(mergeRequest));
			}
			MergeRequest updatedMergeRequest = mergeRequestProvider.convertToMergeRequest(platformMergeRequest);
			if (updatedMergeRequest.status != EMergeRequestStatus.OPEN) {
				updateNonOpenMergeRequest(updatedMergeRequest);
				throw VotingException.Skipped.notOpen(updatedMergeRequest.identifier,
						getLatestCommitOnSourceBranch(updatedMergeRequest));
			}
			if (isTargetBranchVoteExcluded(updatedMergeRequest)) {
				// The stored record is updated even though voting is skipped, so the index still
				// mirrors the platform's state.
				updateMergeRequestIndexIfNeeded(mergeRequest, updatedMergeRequest);
				LOGGER.debug(
						"Skipping voting on Merge Request {} because the target branch {} is excluded from voting",
						updatedMergeRequest.identifier, updatedMergeRequest.getTargetBranch());
				throw VotingException.Skipped.targetBranchIsExcludedFromVoting(updatedMergeRequest.identifier,
						getLatestCommitOnSourceBranch(updatedMergeRequest));
			}
			updateMergeRequestIndexIfNeeded(mergeRequest, updatedMergeRequest);
			return (MergeRequest) LOGGER.traceExit(updatedMergeRequest);
		} catch (ServiceCallException e) {
			// A platform call failure becomes a VotingException.Error; logAndThrowVotingError
			// never returns normally.
			logAndThrowVotingError(mergeRequest, e);
		}

		// logAndThrowVotingError always ends by throwing, so this line is not reached at run time;
		// Java still demands a return after the catch block.
		return (MergeRequest) LOGGER.traceExit(mergeRequest);
	}

	private void updateMergeRequestIndexIfNeeded(MergeRequest storedMergeRequest, MergeRequest updatedMergeRequest) throws StorageException {
		// Skips the index write when the refreshed merge request equals the stored one, so
		// unchanged merge requests cause no store writes.
		if(storedMergeRequest.equals(updatedMergeRequest)) return;
		mergeRequestIndex.reAssociateMergeRequest(updatedMergeRequest);
	}

	/**
	 * Only for non-open merge requests, which the assertion enforces. Those that
	 * shouldBeRemovedFromIndex reports are dropped, and all others are re-stored with their new
	 * status.
	 */
	private void updateNonOpenMergeRequest(MergeRequest mergeRequest) throws StorageException {
		CCSMAssert.isFalse(mergeRequest.status == EMergeRequestStatus.OPEN,
				"This method may not be called with open merge requests");
		if (mergeRequest.shouldBeRemovedFromIndex()) {
			LOGGER.debug("Merge request {} is neither open nor merged.", mergeRequest.identifier);
			mergeRequestIndex.removeMergeRequest(mergeRequest.identifier);
		} else {
			mergeRequestIndex.reAssociateMergeRequest(mergeRequest);
			LOGGER.debug("Skipping voting on Merge Request {}, because it is no longer open.",
					mergeRequest.identifier);
		}
	}

	/**
	 * Logs the failed platform check with the interaction marker and throws an error. The error is
	 * tied to the latest commit of the source branch from the commit descriptor index, or to null
	 * when that branch has no commit there.
	 */
	private void logAndThrowVotingError(MergeRequest mergeRequest, ServiceCallException e)
			throws StorageException, VotingException.Error {
		LOGGER.atError()
				.withMarker(LoggingUtils.INTERACTION)
				.withThrowable(e)
				.log("Could not check whether merge request {} is still open.", mergeRequest.identifier);
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex
				.getLatestCommitForBranch(mergeRequest.sourceBranch)
				.map(CommitDescriptor::new);
		throw new VotingException.Error(sourceCommit.orElse(null),
				"Could not check the external state of the merge request %s."
						.formatted(mergeRequest.identifier),
				e);
	}

	/**
	 * Return true if the target branch is not included in the branches configured for voting.
	 * The default branch is always included.
	 */
	@VisibleForTesting
	public boolean isTargetBranchVoteExcluded(MergeRequest mergeRequest) throws StorageException {
		return !includedBranchesForVotingCheckSupplier.get().isIncluded(mergeRequest.targetBranch) && !getDefaultBranchName().equals(mergeRequest.targetBranch);
	}

	/**
	 * Yields null rather than throwing when the source branch is not cached, since it only feeds
	 * the commit attached to a skip exception.
	 */
	private @Nullable CommitDescriptor getLatestCommitOnSourceBranch(MergeRequest mergeRequest)
			throws StorageException {
		return commitsOnBranchCache
				.getLatestCommitOnBranchFromCache(mergeRequest.sourceBranch)
				.orElse(null);
	}

	/**
	 * Builds every part of the annotation input from one merge base, which must be computed first
	 * because all deltas are measured against it. Commit alerts read the delta stored by an
	 * earlier persistVotingInput to limit comments to new commits. Test gaps and coverage are null
	 * when their integrations are off.
	 */
	private MergeRequestAnnotationInput calculateVotingInput(SchedulingParameters schedulingParams,
															 MergeRequest mergeRequest,
															 CommitDescriptor sourceCommit,
															 CommitDescriptor targetCommit)
			throws StorageException, CommitResolutionException {
		String repositoryIdentifier = schedulingParams.connector().getIdentifier();
		// Throws a StorageException when source and target have no common ancestor in the analyzed
		// history.
		MergeBaseInfo mergeBase = determineMergeBase(sourceCommit, targetCommit, repositoryIdentifier);

		Pair<List<CommitAlerts>, Integer> commitAlertsInfo = calculateCommitAlertsInfo(schedulingParams.connector(),
				mergeRequest.identifier, mergeBase);
		FindingDelta findingsDelta = determineFindingDelta(mergeBase, sourceCommit, targetCommit, repositoryIdentifier);
		ImpactedSpecItemsDelta impactedSpecItemsDelta = VotingConnectorUtils.determineImpactedSpecItemDelta(mergeBase, sourceCommit, repositoryIdentifier,
				openProjectStorageSystem(), openGlobalStorageSystem(), getParallelTaskExecutor());

		IncludeExcludeAntPatternSupport voteIncludeExcludePattern = VotingConnectorUtils
				.getOnFileVoteIncludeExcludePatterns(schedulingParams.connector());

		// The filtered copy drops blacklisted findings and findings in files outside the vote
		// patterns, in all three lists. The unfiltered delta is kept too, because
		// persistVotingInput stores the full churn.
		FindingDelta relevantFindingsDelta = FindingDelta.create(
				removeExcludedFindings(findingsDelta.getAddedFindings(), sourceCommit.getBranchName(), voteIncludeExcludePattern),
				removeExcludedFindings(findingsDelta.getFindingsInChangedCode(), sourceCommit.getBranchName(), voteIncludeExcludePattern),
				removeExcludedFindings(findingsDelta.getRemovedFindings(), sourceCommit.getBranchName(), voteIncludeExcludePattern));

		MergeRequestTestGapInfo testGapInfo = calculateTestGaps(schedulingParams.connector(), sourceCommit,
				mergeRequest.identifier, mergeBase);

		TestCoverageDeltaInfo testCoverageDeltaInfo = calculateTestCoverage(schedulingParams.connector(), sourceCommit,
				mergeBase);

		// Metric badges are measured against the merge base commit, not the target branch head.
		MergeRequestMetricThresholdsInfo metricThresholdsInfo = evaluateMetricThresholds(sourceCommit,
				mergeBase.getMergeBase(), schedulingParams.connector(), openProjectStorageSystem(), openGlobalStorageSystem(),
				mergeRequest.identifier);

		return new MergeRequestAnnotationInput(findingsDelta, relevantFindingsDelta, schedulingParams.connector(),
				sourceCommit, targetCommit, mergeBase, mergeRequest, impactedSpecItemsDelta,
				testGapInfo, testCoverageDeltaInfo, commitAlertsInfo, metricThresholdsInfo);
	}

	/**
	 * Evaluates the configured metric-group badges and single-metric badges against the base
	 * commit. Storage or configuration failures are logged and yield empty badge sets, so a bad
	 * badge setting never blocks the vote.
	 */
	private static MergeRequestMetricThresholdsInfo evaluateMetricThresholds(CommitDescriptor sourceCommit,
			CommitDescriptor baseCommit, ConnectorConfiguration connectorConfiguration,
			ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, MergeRequestIdentifier mergeRequestIdentifier) {
		try {
			MergeRequestMetricEvaluator evaluator = new MergeRequestMetricEvaluator(globalStorageSystem,
					projectStorageSystem, sourceCommit.getBranchName(), baseCommit);

			Set<IMergeRequestMetricGroupEvaluationResult> evaluatedMetricGroups = evaluator.evaluateMetricGroups(
					getConfiguredMetricGroupBadges(connectorConfiguration));

			// The stream is lazy, so the optional filter below is applied before collect runs any
			// evaluation.
			Stream<IMergeRequestSingleMetricAssessmentEvaluationResult> evaluatedMetrics = getConfiguredMetricBadges(
					connectorConfiguration)
					.stream()
					.map(evaluator::evaluateMetricThreshold);
			// With the toggle on, single-metric results without a delta are dropped; metric-group
			// results are never filtered this way.
			if (EFeatureToggle.HIDE_METRIC_BADGES_WITH_ZERO_OR_NA.isEnabled()) {
				evaluatedMetrics = evaluatedMetrics.filter(IMergeRequestSingleMetricAssessmentEvaluationResult::hasDelta);
			}
			return new MergeRequestMetricThresholdsInfo(
					evaluatedMetrics.collect(Collectors.toUnmodifiableSet()),
					evaluatedMetricGroups);
		} catch (StorageException | ProjectConfigurationException e) {
			LOGGER.atError().withThrowable(e)
					.log("Failed to evaluate metric threshold badges for merge request '{}'.", mergeRequestIdentifier);
		}
		return new MergeRequestMetricThresholdsInfo(CollectionUtils.emptySet(), CollectionUtils.emptySet());
	}

	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricBadges(ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		return getConfiguredMetricBadgesForOption(connectorConfiguration, "Badges for Metrics");
	}

	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricGroupBadges(ConnectorConfiguration connectorConfiguration)
			throws ProjectConfigurationException {
		return getConfiguredMetricBadgesForOption(connectorConfiguration, "Badges for Metric Groups");
	}

	/**
	 * Reads one connector option holding JSON badge settings. A missing option gives an empty
	 * list, and unparsable JSON becomes a ProjectConfigurationException that names the option and
	 * the connector.
	 */
	private static List<MetricBadgesConfigurationEntry> getConfiguredMetricBadgesForOption(ConnectorConfiguration connectorConfiguration,
			String metricBadgesOptionName) throws ProjectConfigurationException {
		String optionValue = connectorConfiguration.getOptionValue(metricBadgesOptionName);
		if (optionValue == null) {
			return Collections.emptyList();
		}
		try {
			return MetricBadgesConfiguration.deserializeFromJson(optionValue).getMetricBadges();
		} catch (JsonSerializationException e) {
			throw new ProjectConfigurationException(
					"Failed to parse metric badges configuration of option '%s' in connector '%s'."
							.formatted(metricBadgesOptionName, connectorConfiguration.getIdentifier()), e);
		}
	}

	/**
	 * Returns null when the test gap integration is off, or when no branch point can be found; the
	 * second case only logs a warning. Other storage failures propagate.
	 */
	private @Nullable MergeRequestTestGapInfo calculateTestGaps(ConnectorConfiguration connector,
			CommitDescriptor sourceCommit, MergeRequestIdentifier mergeRequestIdentifier,
															MergeBaseInfo mergeBase) throws StorageException {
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
	 * Returns null when coverage voting is disabled. Otherwise it computes the line coverage delta
	 * from the merge base with a percentage threshold taken from the connector option.
	 */
	private @Nullable TestCoverageDeltaInfo calculateTestCoverage(
			ConnectorConfiguration connector,
			CommitDescriptor sourceCommit,
			MergeBaseInfo mergeBase
	) throws StorageException {

		if (!CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(connector)) {
			return null;
		}

		String coverageThresholdValue = connector
				.getOptionValue("Line coverage threshold");
		int threshold;
		// Example: with no "Line coverage threshold" option the threshold is 60, and an option of
		// "75" gives 75. A non-numeric value makes Integer.parseInt throw NumberFormatException,
		// which is not caught here.
		if (coverageThresholdValue == null) {
			LOGGER.warn(
					"Could not find value for coverage threshold in connector {}. Falling back to default value {}.",
					connector.getIdentifier(), 60);
			threshold = 60;
		} else {
			threshold = Integer.parseInt(coverageThresholdValue);
		}

		return MergeRequestLineCoverageCalculator.getLineCoverageDelta(
				openProjectStorageSystem(), sourceCommit, mergeBase, threshold);
	}

	/*
	 * Calculates the commit alerts of the relevant commits and the total amount of commit alerts from all affected
	 * commits. Commits without stored alerts yield null entries, which are removed.
	 */
	private Pair<List<CommitAlerts>, Integer> calculateCommitAlertsInfo(
			ConnectorConfiguration connector,
			MergeRequestIdentifier mergeRequestIdentifier,
			MergeBaseInfo mergeBase
	) throws StorageException {

		// Stays null when the commit alerts integration is off, and the total stays 0.
		List<CommitAlerts> commitAlerts = null;
		int totalCommitAlertsFromAllCommits = 0;

		if (CcpIntegrationFeatureEnablements.isCommitAlertsIntegrationEnabled(connector)) {
			CommitAlertIndex commitAlertIndex = openIndexInProject(CommitAlertIndex.class);
			commitAlerts = commitAlertIndex
					.getEntries(getRelevantCommitsForAlertComments(mergeRequestIdentifier, mergeBase));
			commitAlerts.removeIf(Objects::isNull);

			List<CommitAlerts> allCommitAlerts = commitAlertIndex.getEntries(mergeBase.getRelevantCommits());
			allCommitAlerts.removeIf(Objects::isNull);
			// Example: the relevant commits have alert counts 2, 0 and 3, and one commit has no
			// stored alerts, so the total is 5.
			for (CommitAlerts alerts : allCommitAlerts) {
				totalCommitAlertsFromAllCommits += alerts.getAlertCount();
			}
		}

		return new Pair<>(commitAlerts, totalCommitAlertsFromAllCommits);
	}

	/**
	 * Updates the {@link MergeRequestDeltaIndex} with the merge request data.
	 */
	@Override
	protected void persistVotingInput(MergeRequestAnnotationInput input) throws StorageException {
		// The churn list is tied to the source commit and filled from the unfiltered delta, so
		// stored churn includes blacklisted and pattern-excluded findings.
		FindingChurnList findingChurnList = new FindingChurnList(input.sourceCommit);
		findingChurnList.addAddedFindings(input.findingsDelta.getAddedFindings());
		findingChurnList.addRemovedFindings(input.findingsDelta.getRemovedFindings());
		findingChurnList.addFindingsInChangedCode(input.findingsDelta.getFindingsInChangedCode());

		// store the state of the test gaps if it was calculated
		CounterSet<ETestGapState> testGapStates = null;
		if (input.testGapInfo != null) {
			testGapStates = input.testGapInfo.testGapStates();
		}
		// Also stores the merge base, which getRelevantCommitsForAlertComments reads on later runs
		// to skip commits that were already handled.
		mergeRequestDeltaIndex.updateDelta(input.mergeRequest.identifier, input.mergeBase, findingChurnList,
				input.impactedSpecItemsDelta, testGapStates);
	}

	/**
	 * Annotates the merge request based on the calculated input.
	 */
	@Override
	protected EVotingState performVoting(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws StorageException, VotingException, ExecutionCanceledException, ServiceCallException {
		// If configured, do not vote on merge requests without relevant changes.
		EVotingState votingState = EVotingState.UNVOTED;
		// Boolean.parseBoolean returns false for a missing option, so without the option every
		// merge request is annotated and voted on. With the option set to "true", annotation and
		// voting happen only when the relevant commits touch at least one file.
		if (!Boolean.parseBoolean(schedulingParams.connector().getOptionValue("Skip Voting on merge requests without relevant changes"))
				|| !getMergeChurnFromTo(input.mergeBase).isEmpty()) {
			// Annotation errors are collected instead of thrown right away, so the vote is still
			// cast when a comment or badge could not be posted.
			VotingException votingException = annotateMergeRequest(schedulingParams, input);
			try {
				// Cancellation is checked between annotating and voting, so a cancelled run stops
				// before it casts a vote.
				verifyNotCanceled();
				votingState = addVoteToMergeRequest(schedulingParams, input);
			} catch (ServiceCallException e) {
				LOGGER.atError().withThrowable(e).withMarker(LoggingUtils.INTERACTION)
						.log("Could not annotate merge request {}.", input.mergeRequest.identifier);
				// A voting failure replaces any earlier annotation error; only one exception is
				// thrown per run.
				votingException = new VotingException.Error(
						schedulingParams.schedulingCommit(),
						"Could not annotate merge request " + input.mergeRequest.identifier + ": " + e.getMessage(),
						e);
			}
			if (votingException != null) throw votingException;
		}
		return votingState;
	}

	/**
	 * Tries badges and then comments, and a badge failure does not stop the comments. It returns
	 * the last failure as a VotingException, or null when both succeed; cancellation and storage
	 * failures propagate.
	 */
	private VotingException annotateMergeRequest(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, ExecutionCanceledException {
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
			// When both steps fail, this comment error overwrites the badge error, and only the
			// first is visible in the log above.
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

	private static VotingException.Error createCouldNotAnnotateError(SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input, Exception e) {
		return new VotingException.Error(schedulingParams.schedulingCommit(),
				"Could not annotate merge request %s.".formatted(input.mergeRequest.identifier), e);
	}

	/**
	 * Adds a message to the location indicated by the implementing
	 * {@link MergeRequestAnnotationMechanism} in case the merge requests exceeds the
	 * comment limit.
	 */
	protected abstract void addLineCommentLimitWarningToDescription(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			String messageHuman,
			String messageMachine
	) throws ServiceCallException, StorageException;

	/**
	 * Returns the {@link MergeRequestAnnotationMechanism}s to be used for adding comments
	 * to a merge request.
	 */
	protected abstract Set<MergeRequestAnnotationMechanism> getMergeRequestAnnotationMechanisms(
			ConnectorConfiguration connectorConfiguration);

	/**
	 * Deletes comments for findings already added in the merge request after the
	 * comment limit was exceeded.
	 */
	protected abstract void deleteInlineFindingsCommentsAfterCommentLimitExceeded(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException, ExecutionCanceledException;

	/**
	 * Deletes comments for test gaps already added in the merge request after the
	 * comment limit was exceeded.
	 */
	protected abstract void deleteInlineTestGapCommentsAfterCommentLimitExceeded(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException, ExecutionCanceledException;

	/**
	 * Gathers the files affected by the commits that belong to the merge request. An empty result
	 * means the merge request has no relevant changes for the skip option in performVoting.
	 */
	private List<TokenElementChurnWithOriginInfo> getMergeChurnFromTo(
			MergeBaseInfo mergeBaseInfo
	) throws StorageException {
		List<CommitDescriptor> relevantCommits = MergeRequestUtils
				.determineRelevantCommitsInMergeRequest(repositoryLogIndex, mergeBaseInfo);

		return AffectedFilesUtils.getAffectedFiles(
				openProjectStorageSystem(), relevantCommits, null
		);
	}

	/**
	 * Returns a supplier so the exception and its message are built only when the Optional is
	 * empty. Example: ("main", "target") gives "Didn't vote because target branch main is not
	 * analyzed."
	 */
	private static Supplier<StorageException> exceptionForMissingCommit(
			String branchName, String branchType
	) {
		return () -> new StorageException(
				"Didn't vote because %s branch %s is not analyzed.".formatted(branchType, branchName));
	}

	/**
	 * Determines the merge base of the given commits. Throws a {@link StorageException}
	 * if it can't be determined.
	 */
	private MergeBaseInfo determineMergeBase(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			String repositoryIdentifier) throws StorageException, CommitResolutionException {
		// Throws a StorageException when the commit descriptor index finds no common ancestor, for
		// example when the analyzed history is shorter than the branch.
		MergeBaseInfo resolvedMergeParentInfo = MergeBaseResolver
				.computeMergeBaseInfo(sourceCommit, targetCommit, commitDescriptorIndex)
				.orElseThrow(() -> new StorageException(
						"Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit
								+ ". Maybe the analyzed history is too short?"));

		// The resolved merge base is narrowed so that only the connector's own repository and
		// non-code commits count as source ancestors.
		return removeCodeCommitsFromOtherRepositories(resolvedMergeParentInfo, repositoryIdentifier);
	}

	/**
	 * Removes code commits from the given {@link MergeBaseInfo} that are not from the repository which triggered the
	 * analysis.
	 */
	private MergeBaseInfo removeCodeCommitsFromOtherRepositories(MergeBaseInfo mergeBaseInfo,
			String repositoryIdentifier) throws StorageException {
		// Keeps the merge base, branch point and oldest non-merge ancestor as they are and filters
		// only the source ancestors. The filter helper takes a predicate that may throw
		// StorageException.
		return new MergeBaseInfo(mergeBaseInfo.getMergeBase(), mergeBaseInfo.getBranchPoint().orElse(null),
				mergeBaseInfo.getOldestNonMergeAncestorOfSource().orElse(null),
				CollectionUtils.filterWithException(mergeBaseInfo.getAncestorsOfSource(),
						ancestor -> isCommitRelevantForMergeRequest(repositoryIdentifier, ancestor)));
	}

	/**
	 * Return true if the given commit is not a code commit. Return true if the given commit is a code commit with
	 * content of the given repository. Return false otherwise;
	 */
	private boolean isCommitRelevantForMergeRequest(String repositoryIdentifier,
			CommitDescriptor commit)
			throws StorageException {
		// Decides per commit using its repository log entry. A missing entry logs an error and
		// counts as not relevant. A commit with known types and no CODE_COMMIT among them is
		// relevant. Otherwise the commit is relevant only when its entry names the given
		// repository.
		RepositoryLogEntryAggregate repositoryLogEntry = repositoryLogIndex.getEntry(commit);
		if (repositoryLogEntry == null) {
			LOGGER.error(
					"Failed to compute if commit is relevant for merge request. Log entry null for commit {} on repository {}. Assuming that commit is not relevant.",
					commit, repositoryIdentifier);
			return false;
		}
		Set<ECommitType> commitTypes = repositoryLogEntry.getCommitTypes();
		// Example: a commit with types {CODE_COMMIT} that holds only repository "b" is dropped
		// when repository "a" triggered the run. A commit whose types are null is judged by its
		// repository identifier only.
		if (commitTypes != null && commitTypes.stream().noneMatch(it -> it == ECommitType.CODE_COMMIT)) {
			return true;
		}
		return repositoryLogEntry.containsRepositoryIdentifier(repositoryIdentifier);
	}

	/**
	 * Determine the finding delta between the two given commits. Only calculate added and removed findings within the
	 * context of the merge commit.
	 */
	private FindingDelta determineFindingDelta(
			MergeBaseInfo mergeBase,
			CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit,
			String repositoryId
	) throws StorageException {
		// The delta is computed with default filter settings against the merge base, and findings
		// from other repositories are removed before it is returned.
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());

		FindingsCalculationInfo calculationInfo = new FindingsCalculationInfo(
				indexLayer.resolveProject(getProjectId()).getPrimaryPublicId(), projectStorageSystem,
				indexLayer);
		ExtendedFindingDelta findingDelta = MergeRequestFindingChurnCalculator.getFindingDeltaForMerge(sourceCommit,
				targetCommit, new BasicFindingsFilterSettings(), calculationInfo, mergeBase);

		return VotingConnectorUtils.filterFindingsOfOtherRepositories(
				openProjectStorageSystem(), sourceCommit, mergeBase,
				findingDelta.toFindingDelta(), repositoryId
		);
	}

	/**
	 * Returns the merge base's relevant commits minus those of the merge base stored in the delta
	 * index from an earlier run. With no stored delta, or a stored delta without a merge base, all
	 * relevant commits are returned.
	 */
	private List<CommitDescriptor> getRelevantCommitsForAlertComments(
			MergeRequestIdentifier mergeRequestIdentifier, MergeBaseInfo mergeBase
	) throws StorageException {

		Optional<MergeRequestDeltaIndex.MergeRequestDelta> mergeRequestDelta = mergeRequestDeltaIndex
				.getDelta(mergeRequestIdentifier);

		List<CommitDescriptor> relevantCommitDescriptors = mergeBase.getRelevantCommits();
		if (mergeRequestDelta.isPresent()) {
			MergeBaseInfo deltaMergeBase = mergeRequestDelta.get().mergeBase;
			if (deltaMergeBase != null) {
				// Example: earlier commits {c1, c2} and current {c1, c2, c3} leave [c3], so alerts
				// already commented on are not posted again.
				relevantCommitDescriptors.removeAll(deltaMergeBase.getRelevantCommits());
			}
		}

		return relevantCommitDescriptors;
	}

	/**
	 * Keeps a finding only if it is not blacklisted at the head of the given branch and its
	 * uniform path passes the vote include/exclude patterns. Null blacklist infos are skipped when
	 * the blacklisted IDs are collected.
	 */
	private List<TrackedFinding> removeExcludedFindings(List<TrackedFinding> findings, String branchName, IncludeExcludeAntPatternSupport voteIncludeExcludePattern)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex = openIndexInProject(FindingBlacklistIndex.class,
				HistoryAccessOption.readHead(branchName));

		List<FindingBlacklistInfo> blacklistInfos = blacklistIndex.getBlacklistInfos(
				CollectionUtils.map(findings, TrackedFinding::getId));
		Set<String> blacklistedIds = new HashSet<>(CollectionUtils.filterAndMap(blacklistInfos, Objects::nonNull,
				FindingBlacklistInfo::getFindingId));

		return CollectionUtils.filter(findings, finding -> !blacklistedIds.contains(finding.getId()) && voteIncludeExcludePattern.isIncluded(finding.getLocation().getUniformPath()));
	}

	/**
	 * Adds badges to the merge request itself. It does nothing when no badge is enabled, or when
	 * badges are set to be posted as a comment, since annotateMergeRequestWithComments handles
	 * that case.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithBadges(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, StorageException {
		if (!CcpIntegrationFeatureEnablements.isAnyBadgeEnabled(schedulingParams.connector())
				|| CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector())) {
			return;
		}

		String badgeAsMarkdown = buildMergeRequestMarkdownContent(input, schedulingParams.linkProvider());
		addBadgesToMergeRequest(schedulingParams, input, badgeAsMarkdown);
	}

	/**
	 * Combines the findings, test gap and coverage votes. When none of them voted but line
	 * comments or test gap comments are configured, the state becomes COMMENTED, so the merge
	 * request is still reported as handled.
	 */
	private EVotingState addVoteToMergeRequest(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException {

		EVotingState state = determineVotingStatesAndAddVotes(schedulingParams, input);

		if (state == EVotingState.VOTING_DISABLED && shouldCommentOnMergeRequest(schedulingParams)) {
			state = EVotingState.COMMENTED;
		}

		return state;
	}

	protected boolean shouldAddFindingsVoteOnMergeRequest(SchedulingParameters schedulingParams) {
		return CcpIntegrationFeatureEnablements.isVotingForFindingsEnabled(schedulingParams.connector());
	}

	/**
	 * All three vote calls are made before combining, so each enabled vote is posted even when
	 * another one is negative.
	 */
	protected EVotingState determineVotingStatesAndAddVotes(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException {

		return combineVotingStates(
				createFindingsVote(schedulingParams, input),
				createTestGapsVote(schedulingParams, input),
				createTestCoverageVote(schedulingParams, input));
	}

	private EVotingState createFindingsVote(
			SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input
	) throws ServiceCallException, StorageException {
		if (!shouldAddFindingsVoteOnMergeRequest(schedulingParameters)) {
			return EVotingState.VOTING_DISABLED;
		}

		return addFindingsVote(schedulingParameters, input);
	}

	/**
	 * Only a disabled test gap integration short-circuits. Every other checker result, including
	 * an incomplete build, is passed to addTestGapsVote to decide.
	 */
	private EVotingState createTestGapsVote(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException {
		TestGapVotingInfo testGapVotingInfo = VotingConnectorUtils
				.computeTestGapVotingInfo(
						openProjectStorageSystem(),
						getExternalUploadsVotingCondition(),
						schedulingParameters,
						input);

		if (testGapVotingInfo.votingRequirementsCheckerResult() == TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_GAP_INTEGRATION_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}

		return addTestGapsVote(testGapVotingInfo, schedulingParameters, input);
	}

	/** Adds the test gap vote to the merge request. Subclasses should override this to vote. */
	protected EVotingState addTestGapsVote(TestGapVotingInfo testGapVotingInfo,
			@SuppressWarnings("unused") SchedulingParameters schedulingParams,
			@SuppressWarnings("unused") MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// Default behavior: an incomplete build yields VOTED_INCOMPLETE_BUILD so the combined vote
		// reports it, and any other result counts as no vote.
		if (testGapVotingInfo.votingRequirementsCheckerResult()
				== TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.BUILD_INCOMPLETE) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		}
		return EVotingState.VOTING_DISABLED;
	}

	/**
	 * Mirrors createTestGapsVote for coverage. Only TEST_COVERAGE_VOTING_DISABLED short-circuits,
	 * and the default addTestCoverageVote casts no vote.
	 */
	private EVotingState createTestCoverageVote(SchedulingParameters schedulingParameters,
			MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException {
		LineCoverageVotingInfo lineCoverageVotingInfo = VotingConnectorUtils
				.computeLineCoverageVotingInfo(
						openProjectStorageSystem(),
						getExternalUploadsVotingCondition(),
						schedulingParameters,
						input);

		if (lineCoverageVotingInfo.votingRequirementsCheckerResult() == TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult.TEST_COVERAGE_VOTING_DISABLED) {
			return EVotingState.VOTING_DISABLED;
		}

		return addTestCoverageVote(lineCoverageVotingInfo, schedulingParameters, input);
	}

	/** Adds the test coverage vote to the merge request. Subclasses should override this to vote. */
	protected EVotingState addTestCoverageVote(
			@SuppressWarnings("unused") LineCoverageVotingInfo coverageVotingInfo,
			@SuppressWarnings("unused") SchedulingParameters schedulingParams,
			@SuppressWarnings("unused") MergeRequestAnnotationInput input)
			throws ServiceCallException {
		return EVotingState.VOTING_DISABLED;
	}

	/**
	 * Picks the strongest state by fixed priority: incomplete build, then negative, positive,
	 * plain voted, and otherwise disabled. Example: findings VOTED_POSITIVE, test gaps
	 * VOTED_INCOMPLETE_BUILD and coverage VOTING_DISABLED give VOTED_INCOMPLETE_BUILD.
	 */
	private static EVotingState combineVotingStates(EVotingState... votingStates) {
		Set<EVotingState> states = Arrays.stream(votingStates).collect(Collectors.toSet());

		if (states.contains(EVotingState.VOTED_INCOMPLETE_BUILD)) {
			return EVotingState.VOTED_INCOMPLETE_BUILD;
		}
		if (states.contains(EVotingState.VOTED_NEGATIVE)) {
			return EVotingState.VOTED_NEGATIVE;
		}
		if (states.contains(EVotingState.VOTED_POSITIVE)) {
			return EVotingState.VOTED_POSITIVE;
		}
		if (states.contains(EVotingState.VOTED)) {
			return EVotingState.VOTED;
		}
		return EVotingState.VOTING_DISABLED;
	}

	/**
	 * Whether the trigger should proceed with commenting on the merge request after
	 * voting. Returns true if a commenting option is set in the configuration.
	 */
	private static boolean shouldCommentOnMergeRequest(SchedulingParameters schedulingParameters) {
		// The non-short-circuit | evaluates both checks, and the result is true when either option
		// is on.
		return CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(schedulingParameters.connector()) |
				CcpIntegrationFeatureEnablements.isAnyTestGapCommentOptionEnabled(schedulingParameters.connector());
	}

	/**
	 * Builds and posts the comments once for each annotation mechanism the subclass reports. Alert
	 * comments come first, then findings and test gap line comments; all go out in one
	 * addInlineComments call. Then the test gap summary and the optional badge comment follow.
	 */
	@VisibleForTesting
	public void annotateMergeRequestWithComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws StorageException, ServiceCallException, ExecutionCanceledException, IOException, JsonSerializationException {
		for (MergeRequestAnnotationMechanism mechanism : getMergeRequestAnnotationMechanisms(schedulingParams.connector())) {
			List<IReviewComment> reviewComments;
			reviewComments = calculateCommitAlertsComments(schedulingParams, input);

			if (CcpIntegrationFeatureEnablements.isDetailedLineCommentsForFindingsEnabled(schedulingParams.connector())) {
				// Calculate findings review comments
				reviewComments.addAll(calculateFindingsComments(schedulingParams, input));
			}

			// Starts empty so the summary below gets an empty list, and removes its old comment,
			// when the test gap line comment requirements are not met.
			List<RepositoryPathMapper.RepositoryReviewComment> testGapComments = new ArrayList<>();
			// check if test gap line comments can be added
			if (canAddTestGapLineComments(schedulingParams, input)) {
				// calculate test gap comments
				testGapComments = createTestGapComments(input, schedulingParams.linkProvider());

				// Test gap comments are computed even when line comments are off, because the
				// summary comment reuses them.
				if (!testGapComments.isEmpty() && CcpIntegrationFeatureEnablements.isTestGapLineCommentsEnabled(schedulingParams.connector())) {
					// add test gap line comments
					reviewComments.addAll(calculateTestGapLineComments(schedulingParams, input, testGapComments));
				}
			}

			// add review comments to merge request (regardless of which type)
			addInlineComments(schedulingParams, input, reviewComments, mechanism);
			// add test gap summary comment
			if (CcpIntegrationFeatureEnablements.isTestGapSummaryCommentEnabled(schedulingParams.connector())) {
				addTestGapSummaryComment(schedulingParams, input, testGapComments);
			}

			if (CcpIntegrationFeatureEnablements.isAnyBadgeAsMergeRequestCommentEnabled(schedulingParams.connector())) {
				addBadgesAsMergeRequestComment(schedulingParams, input);
			}
		}
	}

	/**
	 * Adds a comment with the merge request badges to the merge request.
	 */
	@SuppressWarnings("unused")
	protected void addBadgesAsMergeRequestComment(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException {
		// default implementation does nothing
	}

	/**
	 * Checks whether the requirements for adding test gap line comments are fulfilled.
	 */
	public TestingIntegrationRequirementsChecker.ETestingIntegrationRequirementsCheckerResult checkTestGapLineCommentsRequirements(SchedulingParameters schedulingParameters,
																																	MergeRequestAnnotationInput annotationInput) throws StorageException {
		// The checker is built for the scheduling commit and uses the same external-upload
		// condition as the votes.
		TestingIntegrationRequirementsChecker testingIntegrationRequirementsChecker = new TestingIntegrationRequirementsChecker(openProjectStorageSystem(),
				schedulingParameters.schedulingCommit(), getExternalUploadsVotingCondition());
		return testingIntegrationRequirementsChecker.checkLineCommentsRequirements(schedulingParameters, annotationInput);
	}

	/**
	 * Determines whether the requirements for adding line comments for test gaps are
	 * fulfilled.
	 */
	@VisibleForTesting
	public boolean canAddTestGapLineComments(SchedulingParameters schedulingParameters,
	                                         MergeRequestAnnotationInput annotationInput)
			throws StorageException {
		return checkTestGapLineCommentsRequirements(schedulingParameters, annotationInput).isRequirementsFulfilled();
	}

	/**
	 * Calculates comments for findings. If the comment limit is exceeded, existing
	 * findings comments are deleted and a warning is added instead.
	 */
	@VisibleForTesting
	public List<RepositoryPathMapper.RepositoryReviewComment> calculateFindingsComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws StorageException, ServiceCallException, ExecutionCanceledException {

		// All finding comments are built before the limit check, because the limit applies to the
		// number of comments after clustering.
		List<RepositoryPathMapper.RepositoryReviewComment> reviewComments = createFindingsComments(schedulingParams, input);

		// When the limit is exceeded, the inline finding comments already posted are deleted and a
		// warning is added. The empty result means no finding comments are posted in this run.
		if (isTooManyFindingsAnnotations(reviewComments.size(), schedulingParams)) {
			deleteInlineFindingsCommentsAfterCommentLimitExceeded(schedulingParams, input);
			addLineCommentLimitWarningToDescription(
					schedulingParams, input,
					String.format(
							"There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more findings details.",
							input.getAddedFindingsForLineComments().size(),
							schedulingParams.linkProvider().createMergeRequestDetailsLink(input.mergeRequest.identifier)
					),
					"There are %s added findings. This number exceeds the set limit for findings to be shown as individual comments. " +
					"Please navigate to [Melnevo](%s) instead for more findings details."
			);
			return Collections.emptyList();
		}

		return reviewComments;
	}

	@VisibleForTesting
	public List<RepositoryPathMapper.RepositoryReviewComment> createFindingsComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input
	) throws StorageException {
		// Comment positions and links refer to the source commit the input was computed for.
		CommitDescriptor sourceCommit = input.sourceCommit;
		// initialize report parameters
		ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
				sourceCommit);
		// decide whether finding clustering should be used
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy
				.create(CcpIntegrationFeatureEnablements
						.isCommentAggregationEnabled(schedulingParams.connector()), reviewCommentTriggerParameters);
		// retrieve findings to report the comments of
		List<TrackedFinding> addedFindingsForVoting = input.getAddedFindingsForLineComments();
		// create new review comment engine for the given params, clustering strategy
		// and filtered findings list
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
				reviewCommentTriggerParameters, findingClusterStrategy, repositoryPathView, sourceCommit,
				schedulingParams.linkProvider()
		);
		// retrieve calculated review comments
		List<RepositoryPathMapper.RepositoryReviewComment> reviewComments = reviewCommentEngine.getReviewComments(addedFindingsForVoting);

		logCommentedFindingsForCommit(sourceCommit, addedFindingsForVoting);

		return reviewComments;
	}

	@VisibleForTesting
	public List<RepositoryPathMapper.RepositoryReviewComment> calculateTestGapLineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<RepositoryPathMapper.RepositoryReviewComment> testGapComments
	) throws StorageException, ExecutionCanceledException, ServiceCallException {

		// Same limit handling as for findings, but against the test gap limit; the warning counts
		// untested methods, not comments.
		if (isTooManyTestGapAnnotations(testGapComments.size(), schedulingParams)) {
			deleteInlineTestGapCommentsAfterCommentLimitExceeded(schedulingParams, input);
			addLineCommentLimitWarningToDescription(
					schedulingParams, input,
					String.format(
							"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. Please navigate to [Melnevo](%s) instead for more test gap details.",
							Objects.requireNonNull(input.testGapInfo).untestedMethods().size(),
							schedulingParams.linkProvider()
									.createMergeRequestDetailsLink(input.mergeRequest.identifier)),
					"There are %s test gaps. This number exceeds the set limit for test gaps to be shown as individual comments. " +
					"Please navigate to [Melnevo](%s) instead for more test gap details."
			);
			return Collections.emptyList();
		}

		return testGapComments;
	}

	@VisibleForTesting
	public List<RepositoryPathMapper.RepositoryReviewComment> createTestGapComments(
			MergeRequestAnnotationInput input,
			MelnevoCommitLinkProvider linkProvider) throws StorageException {

		// input.testGapInfo must be set; callers reach this only after the test gap line comment
		// requirements check.
		CommitDescriptor sourceCommit = input.sourceCommit;
		// retrieve test gaps to report the comments of
		List<AssessedTgaData.AssessedMethodData> untestedMethods = Objects.requireNonNull(input.testGapInfo)
				.untestedMethods();
		// initialize report parameters
		ReviewCommentEngineParameters reviewCommentTriggerParameters =
				createReviewCommentTriggerParameters(sourceCommit);
		// Test gap comments are never clustered, unlike finding comments.
		IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy.create(
				false, reviewCommentTriggerParameters);

		// create new review comment engine for the given params, clustering strategy
		ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
				reviewCommentTriggerParameters, findingClusterStrategy, repositoryPathView, sourceCommit, linkProvider
		);

		// retrieve calculated review comments
		List<RepositoryPathMapper.RepositoryReviewComment> reviewComments = reviewCommentEngine.getReviewCommentsForTestGaps(
				untestedMethods);

		logCommentedTestGapsForCommit(sourceCommit, untestedMethods);

		return reviewComments;
	}

	/**
	 * Determines if there are too many findings annotations to add line comments.
	 */
	@VisibleForTesting
	public static boolean isTooManyFindingsAnnotations(int amountOfAnnotations,
	                                                   SchedulingParameters schedulingParams) {
		// A strict comparison, so reaching the limit is allowed. Example with limit 50: 50
		// comments pass and 51 exceed it.
		return amountOfAnnotations > VotingConnectorUtils.getDetailedLineCommentsLimitForFindings(
				schedulingParams.connector()
		);
	}

	/**
	 * Determines if there are too many test gaps annotations to add line comments.
	 */
	@VisibleForTesting
	public static boolean isTooManyTestGapAnnotations(int amountOfAnnotations,
	                                                  SchedulingParameters schedulingParams) {
		return amountOfAnnotations > VotingConnectorUtils.getDetailedLineCommentsLimitForTestGaps(
				schedulingParams.connector()
		);
	}

	/** Calculates the review comments for the commit alerts of the given input. */
	@VisibleForTesting
	public List<IReviewComment> calculateCommitAlertsComments(SchedulingParameters schedulingParams,
															  MergeRequestAnnotationInput input)
			throws StorageException {
		// A null or empty alert list gives an empty, mutable list, so the caller can add finding
		// and test gap comments to it.
		List<IReviewComment> reviewComments = new ArrayList<>();
		if (input.commitAlerts != null && !input.commitAlerts.isEmpty()) {
			for (CommitAlerts alerts : input.commitAlerts) {
				// Each alert commit gets its own parameters and engine, while links still point to
				// the merge request's source commit.
				ReviewCommentEngineParameters reviewCommentTriggerParameters = createReviewCommentTriggerParameters(
						alerts.getCommit());
				IFindingClusterStrategy findingClusterStrategy = IFindingClusterStrategy
						.create(false, reviewCommentTriggerParameters);
				ReviewCommentEngine reviewCommentEngine = ReviewCommentEngine.create(
						reviewCommentTriggerParameters,
						findingClusterStrategy, repositoryPathView, input.sourceCommit, schedulingParams.linkProvider()
				);
				reviewComments.addAll(reviewCommentEngine.getReviewCommentsForAlerts(alerts));

				logCommentedAlertsForCommit(alerts.getCommit(), alerts);
			}
		}
		return reviewComments;
	}

	/**
	 * The old summary is deleted before the check, so a stale summary disappears once no test gaps
	 * are left.
	 */
	private void addTestGapSummaryComment(SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
										  List<RepositoryPathMapper.RepositoryReviewComment> testGapComments)
			throws ServiceCallException, JsonSerializationException, IOException {
		// remove old test gap summary comment (if present)
		deleteExistingTestGapSummaryComments(schedulingParams, input);

		if (testGapComments.isEmpty()) {
			return;
		}

		// create new test gap summary comment
		String commentContent = CcpCommentUtils
				.createTestGapSummaryCommentMarkdownContent(schedulingParams, testGapComments,
						input.mergeRequest.identifier);

		// add comment
		postTestGapSummaryComment(schedulingParams, input.mergeRequest.getId(), commentContent);
	}

	/**
	 * Deletes old test gap summary comments, including any duplicate summaries.
	 */
	protected abstract void deleteExistingTestGapSummaryComments(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws ServiceCallException, JsonSerializationException, IOException;

	/**
	 * Posts a comment with the given <code>commentContent</code>
	 */
	protected abstract void postTestGapSummaryComment(SchedulingParameters schedulingParams,
													  long mergeRequestId, String commentContent)
			throws ServiceCallException, IOException;

	/**
	 * Adds inline comments according to input and review comments
	 */
	protected abstract void addInlineComments(
			SchedulingParameters schedulingParams,
			MergeRequestAnnotationInput input,
			List<IReviewComment> reviewComments,
			MergeRequestAnnotationMechanism mechanism
	) throws StorageException, ServiceCallException;

	/**
	 * Receives the badges already rendered as Markdown by buildMergeRequestMarkdownContent and
	 * places them on the platform.
	 */
	protected abstract void addBadgesToMergeRequest(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input,
			String badgeAsMarkdown
	) throws StorageException, ServiceCallException;

	/**
	 * Used to add MR findings vote to the MR.
	 */
	protected abstract EVotingState addFindingsVote(
			SchedulingParameters schedulingParams, MergeRequestAnnotationInput input)
			throws StorageException, ServiceCallException;

	/**
	 * Reads the connector's "Repository name" option as is; null when it is not set.
	 */
	public static String getRepositoryName(ConnectorConfiguration connectorConfiguration) {
		return connectorConfiguration
				.getOptionValue("Repository name");
	}

	@Override
	public Set<String> getReadStores() {
		// Adds the commit descriptor store to the stores the base class reads.
		return CollectionUtils.unionSet(
				super.getReadStores(),
				CollectionUtils.asHashSet("commit-descriptors")
		);
	}

	@Override
	public Set<String> getWriteStores() {
		// Declares the two merge request stores that this trigger writes in addition to those of
		// the base class.
		return CollectionUtils
				.unionSet(super.getWriteStores(),
						CollectionUtils.asHashSet("merge-request-delta",
								"merge-requests"));
	}

	public boolean canCauseSchedulingConflicts() {
		return false;
	}

	@VisibleForTesting
	public String buildMergeRequestMarkdownContent(MergeRequestAnnotationInput input, MelnevoCommitLinkProvider linkProvider) {
		// The three hook methods below let subclasses adapt the badge Markdown without overriding
		// this method.
		boolean projectHasRequirementsConnector = hasProjectRequirementsConnector();

		return input.buildMergeBadgesAsMarkdown(
				linkProvider,
				projectHasRequirementsConnector,
				shouldIncludeTestGapBadge(),
				appendSizeValuesToMarkdownImage(),
				omitTitleInMarkdownImage()
		);
	}

	@VisibleForTesting
	public boolean hasProjectRequirementsConnector() {
		try {
			// On a storage failure the project is treated as having no requirements connector, so
			// badge rendering still goes on.
			return VotingConnectorUtils.projectHasRequirementsConnector(openIndexInProject(MetaIndex.class), LOGGER);

		} catch (StorageException e) {
			LOGGER.error("Error opening MetaIndex for project, assuming no requirements connector enabled", e);
			return false;
		}
	}

	/**
	 * Convenience method for checking if trigger should create top badges.
	 */
	protected static boolean isBadgeSetToTopPosition(ConnectorConfiguration connector) {
		// Compares the findings badge position of the connector with TOP.
		return VotingConnectorUtils.getFindingsBadgePosition(connector)
				== EFindingsBadgePosition.TOP;
	}

	protected boolean appendSizeValuesToMarkdownImage() {
		return false;
	}

	protected boolean omitTitleInMarkdownImage() {
		return false;
	}

	protected boolean shouldIncludeTestGapBadge() {
		return true;
	}

	@Override
	protected MergeRequest getMergeRequest(MergeRequestAnnotationInput mergeRequestAnnotationInput) {
		return mergeRequestAnnotationInput.mergeRequest;
	}


	@Override
	protected List<CommitTreeNode> getCommitTreeNodes(MergeRequestAnnotationInput mergeRequestAnnotationInput) throws StorageException {
		// Returns the memoized node list and ignores the input, so every call in one scheduling
		// parameter set sees the same tree.
		return commitTreeNodesSupplier.get();
	}

	@Override
	protected BuildCompletenessStatus getBuildCompletenessStatus(MergeRequestAnnotationInput input) {
		// Build completeness comes from the pipeline data attached to the refreshed merge request.
		return input.mergeRequest.buildPipelineInfo.getBuildCompletenessStatus();
	}

	/**
	 * Names how comments reach a merge request; a subclass picks the set used, and
	 * annotateMergeRequestWithComments runs one full comment pass for each selected value.
	 */
	public enum MergeRequestAnnotationMechanism {
		INLINE_COMMENTS, PLATFORM_SPECIFIC
	}
}
