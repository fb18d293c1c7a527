package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.merge_request.webhook_health.WebhookEventIndex;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Implements the logic for updating the {@link MergeRequestIndex} when triggered by changes in the repositories.
 *
 * @see BitbucketServerMergeRequestAnnotationTrigger
 * @see BitbucketServerMergeRequestProvider
 */
public class BitbucketServerMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest, CommitStatus> {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	protected BitbucketServerMergeRequestProvider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
			String repositoryPath) throws StorageException {

		ExternalAccount credentials = extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath,
				ERepositoryConnector.BITBUCKET_SERVER);
		BitbucketServerClient client = new BitbucketServerClient(credentials.uri,
				credentials.username, credentials.password, LOGGER);
		ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryPath,
				ERepositoryConnector.BITBUCKET_SERVER);
		return new BitbucketServerMergeRequestProvider(BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath),
				client, VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
	}

	@Override
	protected void execute(MergeRequestIdentifier identifier,
						 BitbucketServerMergeRequestProvider provider) throws ServiceCallException, StorageException {
		// 1. If there is a merge request ID we process the merge request as normal.
		if (identifier.id() != Long.MIN_VALUE) {
			super.execute(identifier, provider);
			return;
		}

		String repositoryPath = identifier.repositoryPath();
		// When no ID is given, the job's extra parameter holds the source branch ref, which is
		// used to look up the pull requests.
		String sourceBranchRefId = getJobExtraParameter();


		// 2. If the repository already received the 'Source branch updated' event, we do nothing here.
		//		The events received via webhook are processed instead.
		if (repositoryReceivedSrcBranchUpdatedEvent(repositoryPath)) {
			LOGGER.debug("Skipping fetching of all pull requests with source branch '{}', because the 'Source branch " +
							"updated' event is enabled.", sourceBranchRefId);
			return;
		}

		// 3. We received a request without a merge request ID, and haven't received webhook events for this repository.
		// 		Log warning to inform user about lack of configuration and needed actions.
		LOGGER.warn("Repository {} has not received a 'Source branch updated' webhook event from the Bitbucket Server "
				+ "instance yet. Please update the repository's webhook settings to include the 'Source branch updated' "
				+ "event, if it is not yet included.", repositoryPath);

		// 4. We wait for a while, because it is unknown at which point in time the pull requests are updated
		// 		by Bitbucket.
		try {
			// Bitbucket may not have updated its pull requests yet when this trigger fires, so a
			// fetch made at once could return stale data.
			ThreadUtils.sleep(BitbucketServerRepositoryConnectorDescriptor.MERGE_REQUEST_UPDATE_DELAY);
		} catch (InterruptedException e) {
			// An interrupt only ends the wait early. The pull requests are still fetched and
			// processed, and the interrupt flag is not restored here.
			LOGGER.error("Interrupted while waiting for pull requests to be updated.", e);
		}


		// 5. We get all open pull requests of the source branch and process them.
		// 		This gives us a new identifier for each merge request.
		List<BitbucketServerPullRequest> pullRequests = fetchAllOpenPullRequestsWithSrcBranch(sourceBranchRefId,
				repositoryPath, provider);
		// An empty result means no open pull request uses this source branch, and nothing is
		// processed.
		for (BitbucketServerPullRequest pullRequest : pullRequests) {
			// Process each pull request separately.
			MergeRequestIdentifier newIdentifier = new MergeRequestIdentifier(repositoryPath, pullRequest.id());
			super.processMergeRequest(newIdentifier, pullRequest, provider);
 		}
	}

	/**
	 * Fetches all open merge requests from the given repository that are for the src branch.
	 */
	@VisibleForTesting
	public List<BitbucketServerPullRequest> fetchAllOpenPullRequestsWithSrcBranch(String sourceBranchRefId,
																				  String repositoryPath,
																				  BitbucketServerMergeRequestProvider provider) throws ServiceCallException {
		List<BitbucketServerPullRequest> pullRequests =
				provider.getClient().getOpenPullRequestsForSourceBranch(BitbucketServerRepositoryIdentifier.fromRepositoryPath(repositoryPath),sourceBranchRefId);
		// The suppliers make sure the JSON serialization only runs when debug logging is enabled.
		LOGGER.debug("Fetched all pull requests with source branch '{}': {}", () -> sourceBranchRefId, () -> JsonUtils.serializeToJSON(pullRequests));
		return pullRequests;
	}

	/**
	 * Checks if the repository has received a webhook event for the "Source branch updated" event.
	 */
	@VisibleForTesting
	public boolean repositoryReceivedSrcBranchUpdatedEvent(String repositoryPath) throws StorageException {
		ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
		// The first repository to receive this event action switches it from fetching by branch to
		// processing webhook events only.
		WebhookEventIndex webhookEventIndex = projectStorageSystem.openProjectIndex(WebhookEventIndex.class, null);
		return webhookEventIndex.containsWebhookEventAction(repositoryPath, "pr:from_ref_updated");
	}

	/**
	 * Extracts the external account.
	 * Sanitizes the repositoryPath to work with the stored external account.
	 */
	@Override
	protected ExternalAccount extractCredentials(GlobalStorageSystem globalStorageSystem,
			ProjectStorageSystem projectStorageSystem, String repositoryPath, ERepositoryConnector connector)
			throws StorageException {
		// The stored external account is keyed by the sanitized repository path, so the raw path
		// would not match it.
		repositoryPath = MergeRequestIndex.sanitizeRepositoryPath(repositoryPath);
		// The path is sanitized only for the credential lookup. Callers still pass the raw path
		// elsewhere, for example to the repository identifier.
		return super.extractCredentials(globalStorageSystem, projectStorageSystem, repositoryPath, connector);
	}

	@Override
	protected Class<BitbucketServerMergeRequestAnnotationTrigger> getMergeRequestAnnotationTriggerClass() {
		return BitbucketServerMergeRequestAnnotationTrigger.class;
	}
}
