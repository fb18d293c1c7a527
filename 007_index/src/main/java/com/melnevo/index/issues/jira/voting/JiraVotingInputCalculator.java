/*
 * Builds one voting input per Jira issue by combining the issue's finding churn and its test gap
 * ratio. The constructor opens the project storage system once. calculateVotingInput opens the
 * commit-issue mapping index and then handles each issue in turn: it checks for cancellation,
 * resolves the branch with getBlacklistingBranchName, and calls the two compute methods. Each
 * compute method returns empty when its category is not configured. The scheduling commit, when
 * given, fixes both the branch and the TGA end timestamp. When it is null, the branch of the
 * issue's last mapped commit and Long.MAX_VALUE are used instead.
 */
package com.melnevo.index.issues.jira.voting;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateTgaBranchConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.repository.ProjectRepositoryChangeIndex;
import com.melnevo.index.repository.RepositoryCommitIssueMappingIndex;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.jspecify.annotations.NonNull;

/** This class calculates the voting input for a Jira issue. */
class JiraVotingInputCalculator {
	/**
	 * Used only for the test gap query, where it is passed to TgaRequestUtils together with
	 * projectId.
	 */
	private final IndexLayer indexLayer;

	/** The Melnevo project id. */
	private final IProjectId projectId;

	/**
	 * Opened once in the constructor and reused for every index access: the mapping index, the
	 * repository change index and the finding churn lookup.
	 */
	private final ProjectStorageSystem projectStorageSystem;

	private final Logger logger;

	public JiraVotingInputCalculator(@NonNull IndexLayer indexLayer,
			@NonNull IProjectId projectId, @NonNull Logger logger) throws StorageException {
		this.indexLayer = indexLayer;
		this.projectId = projectId;
		// Opening can throw StorageException, so construction fails rather than producing a
		// calculator without storage.
		this.projectStorageSystem = indexLayer.openProjectStorageSystem(projectId);
		this.logger = logger;
	}

	/**
	 * Calculates the voting inputs for the given Jira issues and the given Jira configuration.
	 */
	public Map<MelnevoIssueId, JiraVotingInput> calculateVotingInput(CommitDescriptor schedulingCommit,
			Collection<MelnevoIssueId> issueIds, ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration,
			VerifyNotCancelledCallback verifyNotCancelledCallback) throws StorageException, ExecutionCanceledException {
		Map<MelnevoIssueId, JiraVotingInput> jiraVotingInputs = new HashMap<>();
		// Opened once per call and shared by all issues in the loop.
		RepositoryCommitIssueMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);

		// A duplicate id is computed again, and the later put replaces the earlier entry under the
		// same key.
		for (MelnevoIssueId issueId : issueIds) {
			// Runs before each issue, so cancellation takes effect between issues and not in the
			// middle of one, and the exception leaves this method.
			verifyNotCancelledCallback.verifyNotCancelled();
			Optional<String> branch = getBlacklistingBranchName(issueId, mappingIndex, schedulingCommit);
			// This happens only when schedulingCommit is null and the mapping index has no commits
			// for the issue. Such issues get no map entry, so the result can have fewer keys than
			// issueIds has ids.
			if (branch.isEmpty()) {
				logger.error(
						"Cannot get branch name for issue {}. Skipping. This should not happen. Please report to ExampleCorp.",
						issueId);
				continue;
			}

			Optional<FindingChurnList> issueFindingChurn = computeIssueFindingChurn(issueId,
					jiraIssueUpdateConfiguration.getCategories(), mappingIndex, branch.get(),
					jiraIssueUpdateConfiguration.shouldHideResolvedFindings());

			Optional<Pair<Double, Boolean>> issueTestGapRatio = computeIssueTgaRatio(issueId,
					jiraIssueUpdateConfiguration.getCategories(), jiraIssueUpdateConfiguration.getTgaBranchConfig(),
					schedulingCommit);

			// An entry is added even when both optionals are empty.
			jiraVotingInputs.put(issueId, new JiraVotingInput(issueId, issueFindingChurn, issueTestGapRatio));
		}

		return jiraVotingInputs;
	}

	/** Computes the finding churn for an issue. */
	private Optional<FindingChurnList> computeIssueFindingChurn(MelnevoIssueId issueId,
			Set<EJiraIssueUpdateCategory> categories, RepositoryCommitIssueMappingIndex mappingIndex, String branch,
			boolean hideResolvedFindings) throws StorageException {
		if (!categories.contains(EJiraIssueUpdateCategory.FINDINGS_BALANCE)) {
			return Optional.empty();
		}
		Optional<FindingChurnList> issueFindingChurn = FindingsServiceUtils.getBlacklistAwareFindingChurnForIssue(
				projectStorageSystem, issueId, branch, mappingIndex, hideResolvedFindings);
		// A missing churn is only logged at info level, and the empty result is passed on
		// unchanged.
		if (issueFindingChurn.isEmpty()) {
			logger.info("Finding churn data for issue '{}' not available. Skipping. ({}).", issueId, this.getClass().getName());
		}
		return issueFindingChurn;
	}

	/** Computes the test gap ratio for an issue. */
	private Optional<Pair<Double, Boolean>> computeIssueTgaRatio(MelnevoIssueId issueId,
			Set<EJiraIssueUpdateCategory> categories, JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig,
			CommitDescriptor schedulingCommit) throws StorageException {
		if (!categories.contains(EJiraIssueUpdateCategory.TGA_COVERAGE)) {
			return Optional.empty();
		}
		boolean autoSelectBranch = tgaBranchConfig.isAutoSelectBranch();
		String tgaBranch = tgaBranchConfig.getBranchName();

		// The existence check applies only to a fixed, non-null branch. With auto-select or a null
		// name, TgaRequestUtils picks the branch. Example: auto-select off and branch "release"
		// absent from the non-precommit branch names, so an error is logged and empty is returned
		// without querying TGA.
		if (!autoSelectBranch && tgaBranch != null && !isBranchPresent(tgaBranch)) {
			logger.error(
					"Test gap data for issue '{}' cannot be obtained because the branch '{}' (explicitly configured as TGA branch in the Jira connector settings) does not exist. Skipping. ({})",
					issueId, tgaBranch, this.getClass().getName());
			return Optional.empty();
		}
		// The end timestamp is the scheduling commit's timestamp, or Long.MAX_VALUE without one.
		Optional<Pair<Double, Boolean>> issueTestGapRatio = TgaRequestUtils.calculateTestGapRatioForIssue(issueId,
				indexLayer, projectId, autoSelectBranch, tgaBranch, getEndCommitTimestamp(schedulingCommit));
		if (issueTestGapRatio.isEmpty()) {
			// The branch name is concatenated into the format string, while issueId and the class
			// name stay as {} placeholders that logger.info fills in.
			String message = "Test gap data for issue '{}' not available on ";
			if (!autoSelectBranch && tgaBranch != null) {
				message += "branch '" + tgaBranch
						+ "' (explicitly configured as TGA branch in the Jira connector settings)";
			} else {
				message += "auto-selected branch";
			}
			message += ". Skipping. ({}).";
			logger.info(message, issueId, this.getClass().getName());
		}
		return issueTestGapRatio;
	}

	@VisibleForTesting
	boolean isBranchPresent(String branchName) throws StorageException {
		// The index is opened anew on every call rather than cached.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = projectStorageSystem
				.openProjectIndex(ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Only non-precommit branches count, so a branch known only as a precommit branch is
		// reported as absent.
		return repositoryStatus.getNonPrecommitBranchNames().contains(branchName);
	}

	/**
	 * Returns the branch name of the blacklisting branch in which we should do the finding churn and the test gap
	 * calculation. If a scheduling commit is given, we return the branch name of the scheduling commit, otherwise, we
	 * return the branch name of the latest commit of the issue.
	 */
	@VisibleForTesting
	static Optional<String> getBlacklistingBranchName(MelnevoIssueId issueId,
			RepositoryCommitIssueMappingIndex mappingIndex, CommitDescriptor schedulingCommit)
			throws StorageException {
		// The scheduling commit's branch takes precedence, even if the issue's own commits lie on
		// another branch.
		if (schedulingCommit != null) {
			return Optional.of(schedulingCommit.getBranchName());
		} else {
			// Empty when the mapping index has no first/last commit pair for the issue.
			return mappingIndex.getFirstAndLastCommitForIssue(issueId)
					.map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName());
		}
	}

	/** Returns the end commit timestamp, or {@link Long#MAX_VALUE} if there is no scheduling commit. */
	@VisibleForTesting
	static long getEndCommitTimestamp(CommitDescriptor schedulingCommit) {
		// Null means no scheduling commit, so the maximum long is used as the end of the time
		// range.
		if (schedulingCommit == null) {
			return Long.MAX_VALUE;
		}
		return schedulingCommit.getTimestamp();
	}

	/**
	 * Supplied by the caller, which decides when processing must stop; calculateVotingInput
	 * invokes it once per issue.
	 */
	@FunctionalInterface
	interface VerifyNotCancelledCallback {
		void verifyNotCancelled() throws ExecutionCanceledException;
	}
}
