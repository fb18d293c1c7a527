package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.bitbucket.server.model.pull_requests.BitbucketServerPullRequest;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.time.Duration;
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
 * Merge request update trigger for Bitbucket Server. Besides the usual per-id update, it handles
 * jobs that carry only a source branch, looking up the matching open pull requests itself.
 */
public class BitbucketServerMergeRequestUpdateTrigger
        extends MergeRequestUpdateTriggerBase<BitbucketServerMergeRequestProvider, BitbucketServerPullRequest,
        CommitStatus> {

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    protected BitbucketServerMergeRequestProvider createMergeRequestProvider(
            GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, String repositoryName
    ) throws StorageException {
        ExternalCredentials credentials =
                extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName,
                        ERepositoryConnector.BITBUCKET_SERVER);
        BitbucketServerClient client = new BitbucketServerClient(credentials.uri, credentials.username,
                credentials.password, LOGGER);

        ConnectorConfiguration connector = extractConnectorConfiguration(projectStorageSystem, repositoryName,
                ERepositoryConnector.BITBUCKET_SERVER);
        return new BitbucketServerMergeRequestProvider(
                BitbucketServerRepositoryIdentifier.fromRepositoryName(repositoryName), client,
                VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));
    }

    @Override
    protected void execute(MergeRequestIdentifier identifier, BitbucketServerMergeRequestProvider provider)
            throws ServiceCallException, StorageException {
        // Long.MIN_VALUE marks an identifier without a pull request id. Any other id takes the
        // generic path in the base class, so only branch-only jobs reach the code below.
        if (identifier.id != Long.MIN_VALUE) {
            super.execute(identifier, provider);
            return;
        }

        // If the id is not set, only the source branch is known (passed as extra job parameter).

        // First, extract all the required information, like the repository name (required for http requests) and the
        // source branch.
        String repositoryName = identifier.repositoryName;
        // For branch-only jobs the extra job parameter holds the source branch ref id. It is
        // passed unchanged to the server query.
        String sourceBranchRefId = getJobExtraParameter();

        // If the repository already received a 'Source branch updated' event, nothing needs to be done here.
        // Otherwise, fetch the open pull requests with that source branch and trigger the update for each of them.
        if (repositoryReceivedSrcBranchUpdatedEvent(repositoryName)) {
            LOGGER.debug(
                    "Skipping fetching of all pull requests with source branch '{}', because the 'Source branch updated' event is enabled.",
                    sourceBranchRefId);
        } else {
            LOGGER.warn(
                    "Repository {} has not received a 'Source branch updated' webhook event from the Bitbucket Server instance yet. " +
                            "Please update the repository's webhook settings to include the 'Source branch updated' event, if it is not yet included.",
                    repositoryName);

            // Wait before fetching, so the pull requests on the server are up to date.
            try {
                // The sleep gives the server time to update its pull requests before they are
                // queried. If it is interrupted, the error is only logged and fetching goes ahead
                // at once, so the results may be stale.
                ThreadUtils.sleep(Duration.ofSeconds(
                        BitbucketServerRepositoryConnectorDescriptor.MERGE_REQUEST_UPDATE_DELAY_SECONDS));
            } catch (InterruptedException e) {
                LOGGER.error("Interrupted while waiting for pull requests to be updated.", e);
            }

            // If the repository has not received a 'Source branch updated' event yet, we need to fetch all open pull
            // requests with that source branch and process them.
            List<BitbucketServerPullRequest> pullRequests =
                    fetchAllOpenPullRequestsWithSrcBranch(sourceBranchRefId, repositoryName, provider);

            // Process each pull request in a loop.
            for (BitbucketServerPullRequest pullRequest : pullRequests) {
                // The identifier is rebuilt from the fetched pull request's id, so the base class
                // sees a real id and not the Long.MIN_VALUE marker.
                MergeRequestIdentifier newIdentifier = new MergeRequestIdentifier(repositoryName, pullRequest.id());

                // The merge request is already fetched, so it is passed on directly.
                super.processMergeRequest(newIdentifier, pullRequest, provider);
            }
        }
    }

    /**
     * Fetches all open pull requests for the given source branch using the Bitbucket Server Rest API and returns the
     * response.
     */
    @VisibleForTesting
    public List<BitbucketServerPullRequest> fetchAllOpenPullRequestsWithSrcBranch(
            String sourceBranchRefId, String repositoryName,
            BitbucketServerMergeRequestProvider provider
    ) throws ServiceCallException {
        // The query returns open pull requests only, filtered by source branch. If no pull request
        // matches, the loop in execute does nothing.
        List<BitbucketServerPullRequest> pullRequests =
                provider.getClient()
                        .getOpenPullRequestsForSourceBranch(
                                BitbucketServerRepositoryIdentifier.fromRepositoryName(repositoryName),
                                sourceBranchRefId);

        // The lambdas delay JSON serialization until the message is actually logged, so at higher
        // log levels the pull requests are never serialized.
        LOGGER.debug("Fetched all pull requests with source branch '{}': {}", () -> sourceBranchRefId,
                () -> JsonUtils.serializeToJSON(pullRequests)
        );

        return pullRequests;
    }

    /**
     * Checks if the repository received a 'Source branch updated' event at least once before.
     */
    @VisibleForTesting
    public boolean repositoryReceivedSrcBranchUpdatedEvent(String repositoryName) throws StorageException {
        // The webhook event index is opened in the project of the running job, not derived from
        // the repository name.
        ProjectStorageSystem projectStorageSystem =
                indexLayer.openProjectStorageSystem(jobDescriptor.getInternalProjectId());
        BitbucketServerWebhookEventIndex bitbucketServerWebhookEventIndex =
                projectStorageSystem.openProjectIndex(BitbucketServerWebhookEventIndex.class, null);
        // "pr:from_ref_updated" is the event key for 'Source branch updated'. A single stored
        // event of this type is enough to skip the branch-only fallback for this repository from
        // then on.
        return bitbucketServerWebhookEventIndex.containsWebhookEvent(repositoryName,
                "pr:from_ref_updated"
        );
    }

    @Override
    protected ExternalCredentials extractCredentials(
            GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem,
            String repositoryName,
            ERepositoryConnector connector
    ) throws StorageException {
        // The name is sanitized first so the credential lookup uses the same form of the
        // repository name as the merge request index.
        repositoryName = MergeRequestIndex.sanitizeRepositoryName(repositoryName);
        return super.extractCredentials(globalStorageSystem, projectStorageSystem, repositoryName, connector);
    }

    @Override
    protected MergeRequestAnnotationTriggerBase<BitbucketServerPullRequest, CommitStatus> createMergeRequestAnnotationTrigger() {
        return new BitbucketServerMergeRequestAnnotationTrigger();
    }
}
