/*
 * Posts "in progress" check runs to GitHub when an analysis starts, and closes check runs stored
 * for older commits on the same branch. Each post first closes outdated runs, then, if the feature
 * toggle is on, posts a findings run and, depending on the connector, test gap and test coverage
 * runs. Every posted run's ID is stored in GitHubCheckRunIndex, keyed by commit and check run
 * type, so a repeated call for the same commit posts nothing new. The check run service is built
 * lazily on first use and then reused. The class also supplies installation-token credentials for
 * the repository.
 */
package com.melnevo.index.repository.git.github;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.index.repository.git.common.CcpIntegrationFeatureEnablements;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.services.GitHubCheckRunService;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import java.io.IOException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.RepositoryId;

/**
 * This class manages the reporting and closure of <em>Pending</em> check runs for the results of a Melnevo analysis,
 * as well as the closure of dangling Check Runs.
 */
public class GitHubPendingCheckRunReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The message displayed for a pending run in GitHub.
	 */
	private static final String ANALYSIS_IN_PROGRESS_MESSAGE = "Melnevo analysis is in progress.";
	/**
	 * The supplier declares only ServiceCallException, so a StorageException raised while opening
	 * indexes or creating the client is wrapped into one.
	 */
	private final SupplierWithException<GitHubCheckRunService, ServiceCallException> checkRunService;

	public GitHubPendingCheckRunReporter(IndexLayer indexLayer, PlatformRepositoryIdentifier repositoryIdentifier)
			throws StorageException, ProjectConfigurationException {
		super(repositoryIdentifier, indexLayer, GitHubRepositoryConnectorDescriptor.class, LOGGER);

		// Memoized, so the GitHub client and service are built on the first get() and reused on
		// later calls.
		checkRunService = SupplierWithException.memoize(() -> {
			try {
				return new GitHubCheckRunService(
						new GitHubClientHelper(getGitHubConnectorDescriptor().getGitHubServerUrl().url(),
								getGlobalStorage().openGlobalIndex(GitHubInstallationIndex.class), LOGGER)
								.createGitHubClient(getGlobalStorage().openGlobalIndex(ServerOptionIndex.class),
										getGlobalStorage().openGlobalIndex(AccessTokenIndex.class),
										repositoryIdentifier.asRepositoryName(), StorageException::new),
						LOGGER);
			} catch (StorageException e) {
				throw new ServiceCallException(e);
			}
		});
	}

	@Override
	protected void postAnalysisInProgressReport(String revision, CommitDescriptor commit,
			MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException {
		GitHubCheckRunIndex checkRunIndex = getProjectStorage().openProjectIndex(GitHubCheckRunIndex.class, null);
		// Outdated runs are closed before the toggle check, so they are closed even when
		// in-progress notifications are turned off.
		closeOutdatedCheckRuns(checkRunIndex, commit);

		if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			return;
		}

		LOGGER.debug("Posting \"In Progress\" findings check run for commit '{}'", commit);
		postInProgressCheckRun(ECheckRunType.FINDINGS, revision, mergeRequestIdentifier, commit, checkRunIndex);

		// The findings run is posted whenever the toggle is on; the test gap and test coverage
		// runs also depend on the connector configuration.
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
		// Keyed by commit and type, which makes posting idempotent. For example, a second webhook
		// for the same commit finds the findings ID stored by the first and returns without
		// calling GitHub.
		Optional<Long> existingId = gitHubCheckRunIndex.readId(commit, type);
		if (existingId.isPresent()) {
			// there's already a check run for this type and commit, so nothing is posted.
			return;
		}
		CheckRun checkRun = createCheckRunInProgress(type, revision, mergeRequestIdentifier);
		Long checkRunId = postCheckRun(checkRun, mergeRequestIdentifier);
		// The ID is stored only after the post succeeds. If posting throws, nothing is recorded
		// and a later call tries again.
		gitHubCheckRunIndex.storeId(commit, type, checkRunId);
	}

	@Override
	protected ExternalCredentials getExternalCredentials()
			throws StorageException, ServiceCallException, ConnectorValidationException {
		GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
		GitHubClientHelper clientHelper = new GitHubClientHelper(connectorDescriptor.getGitHubServerUrl().url(),
				getGlobalStorage().openGlobalIndex(GitHubInstallationIndex.class), LOGGER);
		// The installation token serves as the password with the user name "x-access-token", as
		// GitHub expects for app installation tokens over HTTPS. A failure to get the token
		// becomes a StorageException with a fixed message, and the helper's message is discarded.
		return new ExternalCredentials("GitHub Credentials", connectorDescriptor.getRepositoryUri().toString(),
				"x-access-token",
				clientHelper.getInstallationToken(getGlobalStorage().openGlobalIndex(ServerOptionIndex.class),
						getGlobalStorage().openGlobalIndex(AccessTokenIndex.class),
						connectorDescriptor.getRepositoryName(),
						message -> new StorageException("Failed to get installation token.")));
	}

	private CheckRun createCheckRunInProgress(ECheckRunType type, String sourceHead,
			MergeRequestIdentifier mergeRequestIdentifier) throws StorageException {

		GitHubRepositoryConnectorDescriptor connectorDescriptor = getGitHubConnectorDescriptor();
		// If the connector has no context identifier, or an empty one, "Melnevo" is used. The run
		// links to the merge request details page and starts in the in-progress state with the
		// fixed summary.
		return CheckRun
				.builder(type,
						StringUtils.defaultIfNullOrEmpty(connectorDescriptor.getContextIdentifier(), "Melnevo"),
						sourceHead, getLinkProvider().createMergeRequestDetailsLink(mergeRequestIdentifier))
				.withInProgressOutputSummary(ANALYSIS_IN_PROGRESS_MESSAGE).setInProgress().build();
	}

	private Long postCheckRun(CheckRun checkRun, MergeRequestIdentifier mergeRequestIdentifier)
			throws ServiceCallException {
		try {
			return checkRunService.get()
					.createCheckRun(RepositoryId.createFromId(mergeRequestIdentifier.repositoryName), checkRun);
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Closes the GitHub Check Runs stored for the branch of the given commit whose commits are older than the given
	 * commit, and removes them from the index.
	 */
	private void closeOutdatedCheckRuns(GitHubCheckRunIndex gitHubCheckRunIndex, CommitDescriptor webHookCommit)
			throws StorageException, ServiceCallException {
		// Only entries on the webhook commit's branch are visited; runs stored for other branches
		// are left alone.
		for (GitHubCheckRunEntry checkRunEntry : gitHubCheckRunIndex.readIdsForBranch(webHookCommit.getBranchName())) {
			CommitDescriptor checkRunCommit = checkRunEntry.getCommit();
			long checkRunId = checkRunEntry.getCheckRunId();
			// Ties are kept, so runs of the webhook commit itself are never closed here. For
			// example, with a webhook timestamp of 200, an entry at 150 is closed, while entries
			// at 200 or 250 stay.
			if (webHookCommit.getTimestamp() <= checkRunCommit.getTimestamp()) {
				// The Check Run belongs to a commit that is at least as recent as the webhook commit, so it is kept.
				LOGGER.debug(
						"Keeping check run '{}', because its commit '{}' is more recent than the received webhook commit '{}'.",
						checkRunId, checkRunCommit, webHookCommit);
				continue;
			}
			RepositoryId repositoryId = RepositoryId.createFromId(getConnectorDescriptor().getRepositoryName());
			Optional<CheckRun> existingCheckRun = checkRunService.get().getCheckRunById(repositoryId, checkRunId);
			// The index entry is removed only if the run can be fetched and closeCheckRun returns
			// true. Otherwise the entry stays and is visited again on the next report, and the log
			// message below is the same for both failure cases.
			if (existingCheckRun.isPresent() && checkRunService.get().closeCheckRun(existingCheckRun.get(),
					repositoryId, "Skipped because a newer commit was found on the source branch.")) {
				// Remove the closed Check Run from the index.
				gitHubCheckRunIndex.removeCheckRun(checkRunCommit, checkRunEntry.getCheckRunType());
			} else {
				LOGGER.debug("Could not fetch existing check run found for ID '{}'. Retrying next time.", checkRunId);
			}
		}
	}

	private GitHubRepositoryConnectorDescriptor getGitHubConnectorDescriptor() {
		// The constructor passed GitHubRepositoryConnectorDescriptor.class to the superclass, and
		// the descriptor is cast to that type here.
		return (GitHubRepositoryConnectorDescriptor) getConnectorDescriptor();
	}
}
