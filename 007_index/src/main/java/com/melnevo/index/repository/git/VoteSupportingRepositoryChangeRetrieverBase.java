package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringIndex;
import com.melnevo.index.merge_request.webhook_health.WebhookHealthMonitoringUtils;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranch;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Extends {@link RepositoryChangeRetrieverBase} by recording change retriever runs that brought in new commits for
 * webhook health monitoring.
 */
public abstract class VoteSupportingRepositoryChangeRetrieverBase extends RepositoryChangeRetrieverBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private WebhookHealthMonitoringIndex webhookHealthMonitoringIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ServerOptionIndex serverOptionIndex;

	@StepParameter("repository-path")
	private String repositoryPath;

	@Override
	protected void recordChangeRetrieverRunForWebhookHealthMonitoring(
			Set<String> previouslyKnownConnectorRevisions,
			CommitTreeExpansionResult commitTreeExpansionResult
	)
			throws StorageException {
		// Nothing is recorded while the server option for webhook health data is off, so every
		// later check is skipped too.
		if (!WebhookHealthMonitoringUtils.shouldRecordWebhookHealthData(serverOptionIndex)) {
			return;
		}
		Set<ICommitTreeNode> addedNodes = commitTreeExpansionResult.addedNodes;
		// Commits on cross-repository merge request source branches are left out, so only commits
		// from this repository's own history can count as a run that brought in new commits.
		Set<ICommitTreeNode> addedNonCrossRepoNodes = CollectionUtils.filterToSet(addedNodes,
				addedNode -> !CrossRepositoryMergeRequestSourceBranch.isCrossRepositorySourceBranch(
						addedNode.getBranchName()));
		if (!commitTreeExpansionResult.performedActualWork || addedNonCrossRepoNodes.isEmpty()) {
			// We skip recording the run if one of the following happens:
			// - no actual work was performed
			// - no new commit was added outside of cross repo branches
			return;
		}
		// An empty set of known revisions means nothing was indexed before, so this is the initial
		// import rather than a regular run.
		if (previouslyKnownConnectorRevisions.isEmpty()) {
			// The repository has just been imported, we don't want to record it as proper change retriever run
			return;
		}

		List<String> addedNodeRevisions = CollectionUtils.map(addedNonCrossRepoNodes,
				node -> node.getRevision().getRevision());

		// If every added revision was already known to the connector, the run only re-added old
		// commits and brought in nothing new.
		if (previouslyKnownConnectorRevisions.containsAll(addedNodeRevisions)) {
			// The revisions were already part of the index before
			return;
		}

		recordChangeRetrieverRunInIndex();
	}

	@VisibleForTesting
	protected void recordChangeRetrieverRunInIndex() throws StorageException {
		// The timestamp is taken at recording time, in epoch milliseconds, and is keyed by the
		// repository path step parameter.
		webhookHealthMonitoringIndex.recordChangeRetrieverRunWithCommits(repositoryPath,
				Instant.now().toEpochMilli());
	}
}
