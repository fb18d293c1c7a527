/*
 * Reports an in-progress state to GitHub as check runs for a commit, and closes check runs of
 * older commits on the same branch. postAnalysisInProgressReport always posts a findings check
 * run, and posts test gap and test coverage check runs only when the connector's feature
 * enablements allow them. Each posted check run ID is stored in the project's check run index
 * under revision, repository and type. That stored entry prevents duplicate posts for the same
 * commit and lets performCleanUp find older runs to close. The GitHub client is created on first
 * use and then reused.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.client.GitHubPullRequestClient;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunIndex;
import com.melnevo.index.repository.git.github.index.GitHubCheckRunInfo;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Posts pending check runs to GitHub when a branch is updated and cleans up outdated check runs.
 */
public class GitHubPendingCheckRunReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ANALYSIS_IN_PROGRESS_MESSAGE = "Melnevo analysis is in progress.";

	/**
	 * Lazily built pull request client, shared by posting and clean-up.
	 */
	private final SupplierWithException<GitHubPullRequestClient, ServiceCallException> client;

	public GitHubPendingCheckRunReporter(IndexLayer indexLayer,
			PlatformRepositoryIdentifier repositoryIdentifier) throws StorageException, ProjectConfigurationException {
		super(repositoryIdentifier, indexLayer, GitHubRepositoryConnectorDescriptor.class, LOGGER);

		// The memoized supplier builds the client on the first get() and returns the same instance
		// afterwards; a StorageException from building it is wrapped so that the supplier declares
		// only ServiceCallException.
		client = SupplierWithException.memoize(() -> {
			try {
				// The server URL is read from the connector descriptor only when the client is
				// first needed, not when the reporter is constructed.
				return new GitHubAppBasedRepositoryAccessHelper<>(
						getGitHubConnectorDescriptor().getGitHubServerUrl().url(),
						repositoryIdentifier.asRepositoryPath(), getGlobalStorage(), StorageException::new, LOGGER)
						.createGitHubPullRequestClient();
			} catch (StorageException e) {
				throw new ServiceCallException(e);
			}
		});
	}

	@Override
	protected boolean needsCleanUp() {
		// Always true, so clean-up is requested for every commit this reporter handles.
		return true;
	}

	@Override
	protected void performCleanUp(CommitDescriptor commit) throws StorageException, ServiceCallException {
		GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);
		this.closeOutdatedCheckRuns(checkRunIndex, commit);
	}

	@Override
	protected void postAnalysisInProgressReport(String revision, CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException, ServiceCallException {
		GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);

		LOGGER.debug("Posting \"In Progress\" findings check run for commit '{}'", commit);
		// The findings run is unconditional, so a single commit gets between one and three check
		// runs, depending on the two feature checks below.
		postInProgressCheckRun(ECheckRunType.FINDINGS, revision, mergeRequestIdentifier, commit, checkRunIndex);
		if (CcpIntegrationFeatureEnablements.isTestGapIntegrationEnabled(getConnectorConfiguration())) {
			LOGGER.debug("Posting \"In Progress\" test gap check run for commit '{}'", commit);
			postInProgressCheckRun(ECheckRunType.TEST_GAPS, revision, mergeRequestIdentifier, commit, checkRunIndex);
		}
		if (CcpIntegrationFeatureEnablements.isVotingForTestCoverageEnabled(getConnectorConfiguration())) {
			LOGGER.debug("Posting \"In Progress\" test coverage check run for commit '{}'", commit);
			postInProgressCheckRun(ECheckRunType.TEST_COVERAGE, revision, mergeRequestIdentifier, commit,
					checkRunIndex);
		}
	}

	private void postInProgressCheckRun(ECheckRunType type, String revision,
			MergeRequestIdentifier mergeRequestIdentifier, CommitDescriptor commit,
			GitHubCheckRunIndex gitHubCheckRunIndex) throws StorageException, ServiceCallException {
		// This identifier is part of the index key for both the lookup and the store below; a
		// merge request that cannot be converted fails with StorageException.
		PlatformRepositoryIdentifier repositoryIdentifier = PlatformRepositoryIdentifier.fromMergeRequest(
				mergeRequestIdentifier, StorageException::new);
		// Looking up the ID first makes repeated reports for the same revision, repository and
		// type idempotent, because a second call finds the stored ID and posts nothing.
		Optional<Long> existingId = gitHubCheckRunIndex.readId(revision, repositoryIdentifier, type);

		if (existingId.isPresent()) {
			// check run already exists => don't create another one
			return;
		}

		CheckRun checkRun = createCheckRunInProgress(type, revision, mergeRequestIdentifier);
		Long checkRunId = postCheckRun(checkRun, mergeRequestIdentifier);
		// The commit is stored with the ID so that closeOutdatedCheckRuns can later compare its
		// timestamp with newer webhook commits on the same branch.
		gitHubCheckRunIndex.storeId(revision, repositoryIdentifier, commit, type, checkRunId);
	}

	@Override
	protected ExternalAccount getExternalAccount() throws StorageException, ServiceCallException, ConnectorValidationException {
		return getGitHubConnectorDescriptor().resolveExternalAccount();
	}

	private CheckRun createCheckRunInProgress(ECheckRunType type, String sourceHead,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {
		GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
		// The run is attached to the given revision and carries the connector's context identifier
		// and a link to the merge request details page. It has the in-progress title and is marked
		// as in progress.
		return CheckRun
				.builder(type, connectorDescriptor.getContextIdentifier(), sourceHead,
						getLinkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier))
				.withOutputTitle(ANALYSIS_IN_PROGRESS_MESSAGE).setInProgress().build();
	}

	private Long postCheckRun(CheckRun checkRun, MergeRequestIdentifier mergeRequestIdentifier) throws ServiceCallException {
		// Returns the ID that GitHub assigns; the target repository is derived from the merge
		// request's repository path.
		return client.get().createCheckRun(PlatformRepositoryIdentifier.fromRepositoryPath(mergeRequestIdentifier.repositoryPath()),
				checkRun);
	}

	private void closeOutdatedCheckRuns(GitHubCheckRunIndex gitHubCheckRunIndex, CommitDescriptor webHookCommit) throws StorageException, ServiceCallException {
		// Only index entries on the webhook commit's branch are examined.
		for (GitHubCheckRunInfo checkRunEntry : gitHubCheckRunIndex.readEntriesForBranch(webHookCommit.getBranchName())) {
			CommitDescriptor checkRunCommit = checkRunEntry.getCommit();
			long checkRunId = checkRunEntry.getCheckRunId();
			// An entry is kept when its commit is at least as new as the webhook commit; for
			// example, with a webhook timestamp of 100, entries at 100 and 150 are kept and an
			// entry at 90 is closed.
			if (webHookCommit.getTimestamp() <= checkRunCommit.getTimestamp()) {
				LOGGER.debug(
						"Keeping check run '{}', because its commit '{}' is more recent than the received webhook commit '{}'.",
						checkRunId, checkRunCommit, webHookCommit);
				continue;
			}
			PlatformRepositoryIdentifier repositoryId = checkRunEntry.getRepositoryIdentifier();
			Optional<CheckRun> existingCheckRun = client.get().getCheckRunById(repositoryId,
					checkRunId);
			// The index entry is removed only when the run could be fetched and closeCheckRun
			// returned true; otherwise it stays in the index, and the next clean-up tries again.
			if (existingCheckRun.isPresent() && client.get().closeCheckRun(existingCheckRun.get(), repositoryId,
					"Skipped due to merge request update",
					"Skipped because a newer commit was found on the source branch.")) {
				gitHubCheckRunIndex.removeCheckRun(checkRunEntry.getRevision(), repositoryId,
						checkRunEntry.getCheckRunType());
			} else {
				LOGGER.debug("Could not fetch existing check run found for ID '{}'. Retrying next time.", checkRunId);
			}
		}
	}

	private GitHubRepositoryConnectorDescriptor getGitHubConnectorDescriptor() {
		// The cast relies on the constructor having passed
		// GitHubRepositoryConnectorDescriptor.class to the base reporter as the descriptor type.
		return (GitHubRepositoryConnectorDescriptor) getConnectorDescriptor();
	}
}
