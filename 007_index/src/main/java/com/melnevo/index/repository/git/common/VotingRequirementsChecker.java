package com.melnevo.index.repository.git.common;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.CommitDescriptorIndex;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.core.runtime.api.progress.AnalysisState;
import com.melnevo.core.runtime.impl.progress.BranchAnalysisStateIndex;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.merge_request.voting.VotingException;
import com.melnevo.index.merge_request.voting.VotingRecordIndex;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.wia.WiaUtils;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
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

/**
 * Checks if a {@link CommitDescriptor} meets the requirements for voting.
 */
public class VotingRequirementsChecker {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parsed once when the class loads, so a change to the system property only takes effect after
	 * a restart.
	 */
	private static final ListMap<String, Long> IGNORED_PULL_REQUESTS = getIgnoredPullRequestsFromJvmFlags(
			MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getValue());

	private final SupplierWithException<VotingRecordIndex, StorageException> votingRecordIndex;

	private final SupplierWithException<BranchAnalysisStateIndex, StorageException> branchAnalysisStateIndex;

	private final SupplierWithException<CommitDescriptorIndex, StorageException> commitDescriptorIndex;

	private final FunctionWithException<CommitDescriptor, ExternalResultsPartitionLastUpdateIndex, StorageException> externalResultsPartitionLastUpdateIndexForCommit;

	private final SupplierWithException<RepositoryLogIndex, StorageException> repositoryLogIndex;

	private final SupplierWithException<Boolean, StorageException> isShadowModeEnabled;

	private final PublicProjectId publicProjectId;

	/** Creates a voting checker from given storages. */
	public VotingRequirementsChecker(PublicProjectId publicProjectId, GlobalStorageSystem globalStorage,
			ProjectStorageSystem projectStorage) {
		this.publicProjectId = publicProjectId;
		this.votingRecordIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(VotingRecordIndex.class, null));
		this.branchAnalysisStateIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(BranchAnalysisStateIndex.class, null));
		this.commitDescriptorIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(CommitDescriptorIndex.class, null));
		this.externalResultsPartitionLastUpdateIndexForCommit = (commit) -> projectStorage.openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		this.repositoryLogIndex = SupplierWithException
				.memoize(() -> projectStorage.openProjectIndex(RepositoryLogIndex.class, null));
		this.isShadowModeEnabled = () -> ShadowModeOption.isShadowModeEnabled(globalStorage);
	}

	@VisibleForTesting
	static ListMap<String, Long> getIgnoredPullRequestsFromJvmFlags(@Nullable String jvmFlag) {
		// A null or empty property yields an empty map, which turns the per-request exclusion
		// check into a no-op.
		if (StringUtils.isEmpty(jvmFlag)) {
			return ListMap.emptyMap();
		}

		try {
			ListMap<String, Long> ignoredPullRequestsByProject = new ListMap<>();
			// After splitting, the flat array alternates project id and pull request id, e.g.
			// "p1->4, p1->7, p2->1" becomes [p1, 4, p1, 7, p2, 1], grouped as p1=[4, 7] and
			// p2=[1].
			ListMap<String, String> rawMap = ListMap.of(splitByCommasAndArrows(jvmFlag));
			for (String projectId : rawMap.getKeys()) {
				for (String pullRequestId : Objects.requireNonNull(rawMap.getCollection(projectId))) {
					ignoredPullRequestsByProject.add(projectId.trim(), Long.parseLong(pullRequestId.trim()));
				}
			}
			return ignoredPullRequestsByProject;
		} catch (AssertionError | NumberFormatException | ArrayIndexOutOfBoundsException e) {
			LOGGER.atFatal().withThrowable(e)
					.log("Ignoring system property {} as the value does not conform to the specified format.",
							MelnevoSystemProperties.IGNORED_PULL_REQUESTS.getName());
			return ListMap.emptyMap();
		}
	}

	private static String @NonNull [] splitByCommasAndArrows(@NonNull String jvmFlag) {
		// Splitting on commas first and then on "->" flattens all pairs into one token stream, so
		// the pairing depends only on token order.
		return Arrays.stream(jvmFlag.split(",")).flatMap(segment -> Arrays.stream(segment.split("->"))
				.map(String::trim)).toArray(String[]::new);
	}

	/**
	 * @see VotingRequirementsChecker
	 */
	public void checkVotingRequirements(boolean forceNewVote, CommitDescriptor commit,
										MergeRequestIdentifier mergeRequestIdentifier,
										ConnectorConfiguration connector,
										@Nullable ParentedCommitDescriptor latestCommitForConnector,
										@Nullable BuildCompletenessStatus buildCompletenessStatus,
										@Nullable ExternalUploadsVotingCondition externalUploadsArePresentForVoting) throws VotingException.Skipped, StorageException {
		// The checks run from the cheapest global conditions to the storage lookups, and the first
		// unmet condition decides which skip reason is reported.
		if (this.isShadowModeEnabled.get()) {
			throw VotingException.Skipped.shadowModeEnabled(commit);
		}
		if (isPullRequestExcludedViaJvmFlags(mergeRequestIdentifier)) {
			throw VotingException.Skipped.excludedViaJvmFlag(mergeRequestIdentifier.id, commit);
		}
		if (!CcpIntegrationFeatureEnablements.isAnyIntegrationEnabled(connector)) {
			throw VotingException.Skipped.integrationDisabled(commit, connector);
		}
		// We still need to run the voting update in case of newly finished build jobs, otherwise
		// people would have to retrigger the build analysis to update the voting result.
		if (this.votingRecordIndex.get().isMarkedAsSuccessfullyVoted(commit) &&
				!isCommitNeedsNewVote(forceNewVote, commit, buildCompletenessStatus)) {
			throw VotingException.Skipped.alreadyVoted(commit);
		}
		// See previous rationale about the marking of successful votes. This check is required to
		// ensure that voting is not immediately performed when a commit that still has more relevant
		// build jobs gets triggered.
		if (buildCompletenessStatus != null && this.votingRecordIndex.get()
				.isMarkedSuccessfullyVotedWithIncompleteBuild(commit, buildCompletenessStatus.relevantBuildJobs()) && !buildCompletenessStatus.isBuildComplete()) {
			throw VotingException.Skipped.waitingForRelevantBuildJobs(commit);
		}
		if (!isVotingRelevantAnalysisState(commit)) {
			throw VotingException.Skipped.notYetAnalyzed(commit);
		}
		// Only checked when a latest commit for the connector is known; without one, the commit is
		// assumed to belong to this repository.
		if (latestCommitForConnector != null && isCodeCommitForDifferentRepository(latestCommitForConnector,
				connector)) {
			throw VotingException.Skipped.commitIsFromOtherRepository(commit, connector);
		}
		if (externalUploadsArePresentForVoting != null && !externalUploadsArePresentForVoting.isFulfilledFor(
				connector)) {
			throw VotingException.Skipped.waitingForExternalUploads(commit);
		}
	}

	private boolean isPullRequestExcludedViaJvmFlags(MergeRequestIdentifier mergeRequestIdentifier) {
		// The emptiness test avoids a map lookup in the usual case where no pull requests are
		// ignored.
		return !IGNORED_PULL_REQUESTS.isEmpty() && IGNORED_PULL_REQUESTS
				.getCollectionOrEmpty(this.publicProjectId.projectId).contains(mergeRequestIdentifier.id);
	}

	/**
	 * Controls whether this commit is relevant for any voting, i.e. it is neither a work item connector commit
	 * nor a pre-commit commit.
	 */
	public static boolean isCommitRelevantForVoting(CommitDescriptor commit) {
		return !WiaUtils.isWorkItemConnectorCommit(commit) &&
				!PreCommitUtils.isPreCommitBranch(commit);
	}

	/**
	 * Returns whether a {@link CommitDescriptor} needs re-run of the voting mechanism,
	 * even though it was run before in general. {@code true} is only returned if the last
	 * voting did not process the partition that should be voted on, did not include all
	 * relevant build jobs, or the commit is run with force option ({@code forceNewVote}).
	 */
	private boolean isCommitNeedsNewVote(boolean forceNewVote, CommitDescriptor schedulingCommit,
										 BuildCompletenessStatus buildCompletenessStatus) throws StorageException {
		// The force flag is evaluated first, so a forced vote never opens the external results
		// index or reads the voting record.
		return forceNewVote || existingVoteDidNotVoteOnAllPartitions(schedulingCommit) ||
				existingVoteDidNotIncludeAllBuildJobs(schedulingCommit, buildCompletenessStatus);
	}

	private boolean existingVoteDidNotIncludeAllBuildJobs(CommitDescriptor schedulingCommit,
														  BuildCompletenessStatus buildCompletenessStatus) throws StorageException {
		// We require all build jobs to be ready in order to pass the voting requirements check, thus we can
		// perform a simple equality check here.
		if (buildCompletenessStatus == null) {
			// Without build information there is nothing to compare against, so build jobs alone
			// never trigger a new vote.
			return false;
		}
		// A commit without a voting record returns false here; the set of relevant build jobs must
		// match exactly, so any added or removed job triggers a new vote.
		return this.votingRecordIndex.get().getVotingRecord(schedulingCommit)
				.map(record -> !Objects.equals(record.getRelevantBuildJobs(),
						buildCompletenessStatus.relevantBuildJobs()))
				.orElse(false);
	}

	private boolean existingVoteDidNotVoteOnAllPartitions(CommitDescriptor schedulingCommit) throws StorageException {
		// The partition index is opened at the commit's branch and timestamp, so only partitions
		// updated with this commit are taken into account.
		return votingRecordIndex.get()
				.existingVoteDidNotVoteOnAllPartitions(schedulingCommit,
						externalResultsPartitionLastUpdateIndexForCommit.apply(schedulingCommit)
								.getPartitionsUpdatedWithCommit(schedulingCommit));
	}

	/**
	 * In a CCP, there might be commits read from the source branch that are code commits for another
	 * repository than the repository represented by the passed {@code connector}.
	 */
	private boolean isCodeCommitForDifferentRepository(ParentedCommitDescriptor latestCommitForConnector,
													   ConnectorConfiguration connector) throws StorageException {
		String sourceBranchName = latestCommitForConnector.getBranchName();
		Optional<CommitDescriptor> sourceCommit = commitDescriptorIndex.get()
				.getLatestCommitForBranch(sourceBranchName).map(CommitDescriptor::new);

		// A branch without any recorded commit is not treated as coming from another repository.
		if (sourceCommit.isEmpty()) {
			return false;
		}

		RepositoryLogEntryAggregate logEntryOfSource = getLogEntryForCommitOrThrow(sourceCommit.get());
		boolean isCodeCommit =
				logEntryOfSource.getCommitTypes() != null && logEntryOfSource.getCommitTypes()
						.contains(ECommitType.CODE_COMMIT);
		String repositoryIdOfProjectConnector =
				connector.getOptionValue("Repository identifier");
		// Both conditions are required: commits that are not code commits, or that have no commit
		// types at all, are never rejected here.
		return isCodeCommit && !logEntryOfSource.containsRepositoryIdentifier(repositoryIdOfProjectConnector);
	}

	private RepositoryLogEntryAggregate getLogEntryForCommitOrThrow(CommitDescriptor sourceCommit)
			throws StorageException {
		RepositoryLogEntryAggregate logEntryOfSource = repositoryLogIndex.get().getEntry(sourceCommit);

		if (logEntryOfSource == null) {
			// There could be postprocessing commits that have not been actually analyzed.
			// => Use the latest actual parent
			Optional<CommitDescriptor> actualCommit =
					commitDescriptorIndex.get().getFirstActualCommitBeforeOrAt(sourceCommit, 0L);
			if (actualCommit.isPresent()) {
				logEntryOfSource = repositoryLogIndex.get().getEntry(actualCommit.get());
			}
		}
		if (logEntryOfSource == null) {
			// Should not occur: We generally expect that any commit has a log entry and if not, it should
			// get one asynchronously shortly after creation. When this fails to happen, we need to debug.
			// Thus, we print the analysis state for debugging.
			AnalysisState analysisState =
					branchAnalysisStateIndex.get().getAnalysisState(sourceCommit.getBranchName());
			// The diagnostic is only logged when an analysis state exists, but the exception below
			// is thrown either way.
			if (analysisState != null) {
				LOGGER.error(
						"Repository log entry of the latest commit '{}' (according to the CommitDescriptorIndex) could not be found for branch '{}'. " +
								"The branch analysis state for this branch is: '{}'.", sourceCommit,
						sourceCommit.getBranchName(), analysisState);
			}
			throw new StorageException("Source commit " + sourceCommit + " was not found in repository log index.");
		}
		return logEntryOfSource;
	}

	private boolean isVotingRelevantAnalysisState(CommitDescriptor schedulingCommit) throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex.get()
				.getAnalysisState(schedulingCommit.getBranchName());
		LOGGER.debug("Analysis state for commit '" + schedulingCommit + "' is '" + analysisState + "'.");
		// A branch without any analysis state counts as not yet analyzed, so voting is skipped.
		return analysisState != null && VoteSupportingGitRepositoryConnectorDescriptorBase.VOTING_OR_COMMENTING_RELEVANT_STATES
				.contains(analysisState.getState());
	}

}
