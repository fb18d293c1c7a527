package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.ISubscriptionRestClient;
import com.melnevo.core.tfs.ISubscriptionRestClient.Subscription;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitChangeEntryDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDescriptionDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestStatusDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitPullRequestThreadDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitRepositoryDto;
import com.melnevo.index.repository.git.azure_devops.model.AzureDevOpsGitThreadCommentDto;
import com.melnevo.index.repository.git.common.CcpCommentUtils;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * Client for the Azure DevOps REST APIs for repositories, pull requests and web hooks.
 */
public class AzureDevOpsGitClient {

    /**
     * The REST client using the project name in the URL. This is necessary for repository and
     * pullrequest related REST APIs.
     */
    private final TfsHttpConnection clientWithProjectInUrl;

    /**
     * The REST client not using the project name in the URL. This is used to manage WebHooks.
     */
    private final TfsHttpConnection clientWithoutProjectInUrl;

    /**
     * The project part of the repository name.
     */
    private final String projectName;

    /**
     * The name of the repository.
     */
    private final String repositoryName;

    private final Logger interactionLogger;

    /**
     * @param credentials         The external credentials (url, credentials) to connect to Azure DevOps.
     * @param repositoryName      The repository ID of Azure DevOps in the form of {@code <project-id>/<repository-id>}.
     * @param exceptionFactory    Factory for the exception to throw when validation errors occur.
     * @param <T>                 The type of the exception to throw when validation errors occur.
     * @param interactionLogger   The logger for the interaction between Melnevo, CCP and the VCS platform.
     */
    public <T extends Exception> AzureDevOpsGitClient(ExternalCredentials credentials,
            String repositoryName, Function<String, T> exceptionFactory,
            Logger interactionLogger) throws T {
        // Credentials are unpacked here; the URI, username and password fields must be set before
        // the client can connect.
        this(credentials.uri, credentials.username, credentials.password, repositoryName, exceptionFactory,
                interactionLogger);
    }

    /**
     * @param url                 The URL to the Azure DevOps instance.
     * @param username            The Azure username.
     * @param password            The Azure DevOps Personal Access Token.
     * @param repositoryName      The repository ID of Azure DevOps in the form of {@code <project-id>/<repository-id>}.
     * @param exceptionFactory    Factory for the exception to throw when validation errors occur.
     * @param <T>                 The type of the exception to throw when validation errors occur.
     * @param interactionLogger   The logger for the interaction between Melnevo, CCP and the VCS platform.
     */
    public <T extends Exception> AzureDevOpsGitClient(String url, String username, String password,
            String repositoryName, Function<String, T> exceptionFactory, Logger interactionLogger) throws T {
        // The production retry policy for Azure DevOps is applied here; only the test constructor
        // can supply a different one.
        this(url, username, password, repositoryName, HttpRequestRetryPolicy.AZURE_DEVOPS, exceptionFactory,
                interactionLogger);
    }

    /**
     * Overload with additional custom request retry policy to be used for tests to avoid slow retries.
     *
     * @param credentials         The external credentials (url, username) to connect to Azure DevOps.
     * @param repositoryName      The repository ID of Azure DevOps in the form of {@code <project-id>/<repository-id>}.
     * @param retryPolicy         The retry policy for requests
     * @param exceptionFactory    Factory for the exception to throw when validation errors occur.
     * @param <T>                 The type of the exception to throw when validation errors occur.
     * @param interactionLogger   The logger for the interaction between Melnevo, CCP and the VCS platform.
     */
    @TestOnly
    public <T extends Exception> AzureDevOpsGitClient(ExternalCredentials credentials,
            String repositoryName, HttpRequestRetryPolicy retryPolicy, Function<String, T> exceptionFactory,
            Logger interactionLogger) throws T {
        this(credentials.uri, credentials.username, credentials.password, repositoryName, retryPolicy, exceptionFactory,
                interactionLogger);
    }

    private <T extends Exception> AzureDevOpsGitClient(String url, String username, String password,
            String repositoryName, HttpRequestRetryPolicy retryPolicy, Function<String, T> exceptionFactory,
            Logger interactionLogger) throws T {
        // Splitting fails through the exception factory when the name is not of the form
        // project/repository, so construction throws T before any connection is built.
        Pair<String, String> projectAndRepo = GitRepositoryManagementConnectorDescriptorBase
                .splitRepositoryName(repositoryName, exceptionFactory);
        this.projectName = projectAndRepo.getFirst();
        this.repositoryName = projectAndRepo.getSecond();
        this.clientWithProjectInUrl = new TfsHttpConnection(StringUtils.ensureEndsWith(url, "/") + this.projectName,
                username, password, retryPolicy, interactionLogger);
        // Subscriptions are account-level resources, so this connection uses the bare URL without
        // the project segment.
        this.clientWithoutProjectInUrl = new TfsHttpConnection(url, username, password, retryPolicy, interactionLogger);
        this.interactionLogger = interactionLogger;
    }

    /**
     * Returns the {@link #projectName project name} of the server.
     */
    public String getProjectName() {
        return projectName;
    }

    /**
     * Returns the {@link #repositoryName repository name} of the server.
     */
    public String getRepositoryName() {
        return repositoryName;
    }

    /**
     * Returns information about a single repository.
     */
    public AzureDevOpsGitRepositoryDto getRepository(String repositoryName) throws ServiceCallException {
        return clientWithProjectInUrl.createAzureDevOpsGitRepositoryRestClient().getRepository(repositoryName);
    }

    /**
     * Returns all existing hook subscriptions of the account.
     */
    public List<Subscription> getHookSubscriptions() throws ServiceCallException {
        return clientWithoutProjectInUrl.createSubscriptionRestClient().getSubscriptions().getValues();
    }

    /**
     * Creates web hooks for the specified repository listening for the given events.
     */
    public void createRepositoryWebHooks(String repositoryId, String projectId, String url, Set<String> events)
            throws ServiceCallException {
        ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
        // One subscription is created per event; an empty set creates nothing, and a failure stops
        // the loop, leaving earlier subscriptions in place.
        for (String event : events) {
            Subscription subscription = createWebHookSubscription(repositoryId, projectId, url, event);
            MergeRequestUtils.performServiceCallWithLogging("create webhook",
                    clientWithoutProjectInUrl.getServerAddress(), projectId,
                    () -> subscriptionRestClient.createSubscription(subscription));
        }

    }

    /**
     * Replaces the specified web hook subscription with the desired data.
     */
    public void replaceRepositoryWebHook(String subscriptionId, String repositoryId, String projectId, String url,
            String event) throws ServiceCallException {
        ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
        Subscription subscription = createWebHookSubscription(repositoryId, projectId, url, event);
        MergeRequestUtils.performServiceCallWithLogging("replace webhook",
                clientWithoutProjectInUrl.getServerAddress(),
                subscriptionId, () -> subscriptionRestClient.replaceSubscription(subscriptionId, subscription));
    }

    /** Creates the required subscription object from the parameters. */
    private static Subscription createWebHookSubscription(String repositoryId, String projectId, String url,
            String event) {
        // The subscription targets the tfs publisher with an httpRequest consumer, so each event
        // fires an HTTP call to the given url, scoped to the repository and project in the
        // publisher inputs.
        return new Subscription("enabled", "tfs", event, "1.0-preview.1", "webHooks",
                "httpRequest", new ISubscriptionRestClient.PublisherInputs(repositoryId, projectId),
                new ISubscriptionRestClient.ConsumerInputs(url));
    }

    /** Fetches all active pull requests. */
    public List<AzureDevOpsGitPullRequestDto> getActivePullRequests() throws ServiceCallException {
        return clientWithProjectInUrl.createPullRequestRestClient().getPullRequests(getRepositoryName())
                .getValues();
    }

    /**
     * Get the PullRequest with the specified pull request id.
     */
    public AzureDevOpsGitPullRequestDto getPullRequest(long pullRequestId) throws ServiceCallException {
        return clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(repositoryName, pullRequestId);
    }

    /**
     * Get the pull request URL of the passed {@code pullRequestId}.
     */
    public String getPullRequestUrl(long pullRequestId) {
        return clientWithProjectInUrl.getServerAddress() +
                "/_git/" + repositoryName + "/pullRequest/" + pullRequestId;
    }

    /**
     * Get the file paths of all file that were modified in the passed PRID.
     */
    public List<String> getPullRequestFiles(String repositoryName, long pullRequestId) throws ServiceCallException {
        // The change list is read for the latest iteration, since the iteration count equals the
        // last iteration's number; using an earlier iteration would miss files changed in later
        // pushes.
        int pullRequestIterationsCount = getPulLRequestIterationsCount(pullRequestId);
        List<AzureDevOpsGitChangeEntryDto> changeEntries = clientWithProjectInUrl.createPullRequestRestClient()
                .getPullRequestIterationChanges(repositoryName, pullRequestId, pullRequestIterationsCount)
                .getChangeEntries();
        // Deleted files are dropped because they no longer exist on the source branch; all other
        // change types, including renames, keep their new path.
        return CollectionUtils.filterAndMap(changeEntries,
                (changeEntry) -> !"delete".equals(changeEntry.getChangeType()),
                (changeEntry) -> changeEntry.getChangeItem().getPath());
    }

    /**
     * Create or update an existing build status on the pull request.
     */
    public void createPullRequestStatus(String repositoryName, int pullRequestId,
            AzureDevOpsGitPullRequestStatusDto pullRequestStatus) throws ServiceCallException {
        clientWithProjectInUrl.createPullRequestRestClient()
                .createPullRequestStatus(repositoryName, pullRequestId, pullRequestStatus);
    }

    /**
     * Tries to update the description of the passed pull request.
     */
    public void updatePullRequestDescription(String repositoryName, int pullRequestId,
            AzureDevOpsGitPullRequestDescriptionDto pullRequestDescription) throws ServiceCallException {
        MergeRequestUtils.performServiceCallWithLogging("update pull request description: " +
                        pullRequestDescription.description,
                clientWithProjectInUrl.getServerAddress(), pullRequestId,
                () -> this.updatePullRequestWithEditableCheck(repositoryName, pullRequestId, pullRequestDescription));
    }

    /**
     * Tries to update the passed pull request. Logs that the description could not be updated if the pull request
     * is already closed.
     *
     * @param repositoryName      The repository ID of Azure DevOps in the form of {@code <project-id>/<repository-id>}.
     * @param pullRequestId       The ID of the pull request to update.
     * @param pullRequestDescription The new description of the pull request.
     * @return An empty Optional if updating the pull request failed because it was already closed. Otherwise, the changed
     * pull request.
     * @throws ServiceCallException      If an unexpected error occurs when updating the pull request.
     */
    private Optional<AzureDevOpsGitPullRequestDto> updatePullRequestWithEditableCheck(String repositoryName,
            int pullRequestId, AzureDevOpsGitPullRequestDescriptionDto pullRequestDescription)
            throws ServiceCallException {
        try {
            return Optional.ofNullable(clientWithProjectInUrl.createPullRequestRestClient()
                    .updatePullRequest(repositoryName, pullRequestId, pullRequestDescription));
        } catch (ServiceCallException e) {
            // Only a closed, non-editable pull request is tolerated by matching the server's
            // exception name in the response body; every other failure is rethrown so callers
            // still see real errors.
            if (e.getResponseBody().contains("Microsoft.TeamFoundation.Git.Server.GitPullRequestNotEditableException")) {
                interactionLogger.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
                        "Did not update the description of pull request \"%s\" in repository \"%s\" because it's already closed and Azure DevOps prevents modifying closed pull requests."
                                .formatted(pullRequestId, repositoryName),
                        clientWithProjectInUrl.getServerAddress(), Integer.toString(pullRequestId)));
                // An empty result tells the caller the update was skipped rather than failed, so a
                // closed pull request does not abort the surrounding merge request processing.
                return Optional.empty();
            }
            throw e;
        }
    }

    /**
     * @param repositoryName      The repository ID of Azure DevOps in the form of {@code <project-id>/<repository-id>}.
     * @param pullRequestId       The ID of the pull request to get the threads for.
     * @return All CCP threads.
     */
    public List<AzureDevOpsGitPullRequestThreadDto> getMelnevoThreads(String repositoryName, int pullRequestId)
            throws ServiceCallException {
        List<AzureDevOpsGitPullRequestThreadDto> threads = clientWithProjectInUrl.createPullRequestRestClient()
                .getPullRequestThreads(repositoryName, pullRequestId).getValues();

        // Filter for those threads that have been added by TS CCP
        return CollectionUtils.filter(threads,
                (thread) -> !thread.isDeleted()
                        && thread.getThreadContext() != null
                        && containsMelnevoComment(thread.getComments()));
    }

    /** Returns only those {@link AzureDevOpsGitPullRequestThreadDto} which contains aggregated test gap comments. */
    public List<AzureDevOpsGitPullRequestThreadDto> getMelnevoAggregatedTestGapThreads(String repositoryName,
            int pullRequestId) throws ServiceCallException {
        List<AzureDevOpsGitPullRequestThreadDto> threads = clientWithProjectInUrl.createPullRequestRestClient()
                .getPullRequestThreads(repositoryName, pullRequestId).getValues();
        return CollectionUtils.filter(threads,
                (thread) -> !thread.isDeleted()
                        && thread.getThreadContext() == null
                        && containsListOfMarkdownMelnevoTestGapComments(thread.getComments()));

    }

    /**
     * Checks if the comments in the thread are from melnevo.
     */
    private static boolean containsMelnevoComment(List<AzureDevOpsGitThreadCommentDto> threadComments) {
        // A single matching comment is enough to treat the whole thread as created by Melnevo,
        // even if users replied in it.
        return CollectionUtils.anyMatch(threadComments, threadComment -> CcpCommentUtils.isMelnevoFindingsComment(
                threadComment.getContent()) || CcpCommentUtils.isMarkdownMelnevoTestGapComment(threadComment.getContent()));

    }

    /**
     * Returns {@code true} iff the comments contain a list of markdown test gap comments in summary form.
     */
    private static boolean containsListOfMarkdownMelnevoTestGapComments(
            List<AzureDevOpsGitThreadCommentDto> threadComments) {
        return CollectionUtils.anyMatch(threadComments,
                threadComment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(threadComment.getContent()));
    }

    /**
     * Deletes a comment from a thread.
     */
    public void deletePullRequestComment(String repositoryName, int pullRequestId, int threadId,
            AzureDevOpsGitThreadCommentDto comment) throws ServiceCallException {
        MergeRequestUtils.performServiceCallWithLogging("delete pull request comment: " + comment.getContent(),
                clientWithProjectInUrl.getServerAddress(), comment.getId(),
                () -> clientWithProjectInUrl.createPullRequestRestClient()
                        .deletePullRequestComment(repositoryName,
                                pullRequestId, threadId, comment.getId()));
    }

    /**
     * Creates a new pull request thread.
     */
    public void createPullRequestThread(String repositoryName, int pullRequestId,
            AzureDevOpsGitPullRequestThreadDto thread) throws ServiceCallException {
        MergeRequestUtils.performServiceCallWithLogging("create pull request comment: " + thread.printThreadComments(),
                clientWithProjectInUrl.getServerAddress(), pullRequestId,
                () -> clientWithProjectInUrl.createPullRequestRestClient().createPullRequestThread(repositoryName,
                        pullRequestId,
                        thread));
    }

    /**
     * Updates {@code status} of {@code threadId}.
     */
    public void updatePullRequestThreadStatus(String repositoryName, int pullRequestId, int threadId, String status)
            throws ServiceCallException {
        clientWithProjectInUrl.createPullRequestRestClient().updatePullRequestThread(repositoryName, pullRequestId,
                threadId, new AzureDevOpsGitPullRequestThreadDto(status));
    }

    /** Adds a new comment to {@code threadId}. */
    public void addCommentToPullRequestThread(String repositoryName, int pullRequestId, int threadId,
            AzureDevOpsGitThreadCommentDto comment) throws ServiceCallException {
        clientWithProjectInUrl.createPullRequestRestClient()
                .addPullRequestComment(repositoryName, pullRequestId, threadId,
                        comment);
    }

    /**
     * Update {@code commentId}'s content with {@code newContent}.
     */
    public void updateThreadComment(String repositoryName, int pullRequestId, int threadId, int commentId,
            String newContent) throws ServiceCallException {
        clientWithProjectInUrl.createPullRequestRestClient()
                .updatePullRequestComment(repositoryName, pullRequestId, threadId, commentId,
                        new AzureDevOpsGitThreadCommentDto(newContent));

    }

    /** Returns the total number of pull request iterations. */
    public int getPulLRequestIterationsCount(long pullRequestId) throws ServiceCallException {
        return clientWithProjectInUrl.createPullRequestRestClient()
                .getPullRequestIterations(repositoryName, pullRequestId)
                .getCount();
    }
}
