package com.melnevo.index.repository.git.azure_devops;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.log.interaction.InteractionLogMessage;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.ISubscriptionRestClient;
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

import java.time.Duration;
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

/** REST client for the Azure DevOps Git API. */
public class AzureDevOpsGitClient {

	/**
	 * Maximum number of characters Azure DevOps allows for a pull request description, matching the hard-coded limit
	 * enforced by Azure DevOps.
	 */
	private static final int MAX_PULL_REQUEST_DESCRIPTION_LENGTH = 4000;

	/** HTTP connection with project in URL. */
	private final TfsHttpConnection clientWithProjectInUrl;

	/** HTTP connection without project in URL. */
	private final TfsHttpConnection clientWithoutProjectInUrl;

	/** Name of the Azure DevOps project. */
	private final String projectName;

	/** Path to the Azure DevOps repository, i.e. {@link #projectName} + repo name. */
	private final String repositoryPath;

	/** Logger for all interaction with users of melnevo. */
	private final Logger interactionLogger;

	/**
	 * Creates a new client.
	 *
	 * @param repositoryPath  combination of Azure DevOps project and repository name in the form {@code projectName/repoName}
	 * @param exceptionFactory maps an error message to an exception of the caller's choosing, so callers can surface
	 *                         this as a regular argument error
	 */
	public <T extends Exception> AzureDevOpsGitClient(ExternalAccount uploadAccount, String repositoryPath,
			Function<String, T> exceptionFactory, Logger interactionLogger) throws T {
		this(uploadAccount.uri, uploadAccount.username, uploadAccount.password, repositoryPath, exceptionFactory,
				interactionLogger);
	}

	/**
	 * Creates a new client with the retry policy configured in the {@link MelnevoSystemProperties}.
	 */
	public <T extends Exception> AzureDevOpsGitClient(String url, String username, String personalAccessToken,
			String repositoryPath, Function<String, T> exceptionFactory, Logger interactionLogger) throws T {
		this(url, username, personalAccessToken, repositoryPath,
				new HttpRequestRetryPolicy(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
						Duration.ofMillis(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue())),
				exceptionFactory, interactionLogger);
	}

	/**
	 * Creates a new client with a specific retry policy. Used in tests to avoid long backoff durations from the
	 * {@link MelnevoSystemProperties} defaults.
	 */
	@TestOnly
	public <T extends Exception> AzureDevOpsGitClient(ExternalAccount uploadAccount, String repositoryPath,
			HttpRequestRetryPolicy retryPolicy, Function<String, T> exceptionFactory, Logger interactionLogger) throws T {
		this(uploadAccount.uri, uploadAccount.username, uploadAccount.password, repositoryPath, retryPolicy,
				exceptionFactory, interactionLogger);
	}

	/**
	 * Creates a new client.
	 *
	 * @param url                 URL like {@code https://dev.azure.com/<organization>}
	 * @param personalAccessToken Azure DevOps personal access token (PAT)
	 * @param repositoryPath      combination of Azure DevOps project and repository name in the format {@code projectName/repoName}
	 * @param exceptionFactory    maps an error message to an exception of the caller's choosing, so callers can surface
	 *                            this as a regular argument error
	 */
	private <T extends Exception> AzureDevOpsGitClient(String url, String username, String personalAccessToken,
			String repositoryPath, HttpRequestRetryPolicy retryPolicy, Function<String, T> exceptionFactory,
			Logger interactionLogger) throws T {
		// Fails through the caller's exception factory when the path cannot be split into project
		// and repository name.
		Pair<String, String> projectAndRepositoryName = GitRepositoryManagementConnectorDescriptorBase
				.splitRepositoryPath(repositoryPath, exceptionFactory);
		this.projectName = projectAndRepositoryName.getFirst();
		// Only the repository-name half of the split path is kept here, so this field holds the
		// name without the project prefix.
		this.repositoryPath = projectAndRepositoryName.getSecond();
		// There are different Azure DevOps APIs which are only accessible
		// with and without the project name in the URL, so we keep both clients
		this.clientWithProjectInUrl = new TfsHttpConnection(StringUtils.ensureEndsWith(url, "/") + projectName,
				username, personalAccessToken, retryPolicy, interactionLogger);
		// Subscription (webhook) calls go through this client because those endpoints are
		// addressed without the project segment.
		this.clientWithoutProjectInUrl = new TfsHttpConnection(url, username, personalAccessToken, retryPolicy,
				interactionLogger);
		this.interactionLogger = interactionLogger;
	}

	/** Returns the name of the Azure DevOps project and repository in the format {@code projectName/repoName}. */
	public String getRepositoryPath() {
		return repositoryPath;
	}

	/** Returns the URL of the repository. */
	public String getRepositoryUrl() {
		// Builds the web URL as server address, "/_git/", then the repository name, e.g.
		// ".../org/proj/_git/repo".
		return clientWithProjectInUrl.getServerAddress() + "/_git/" + repositoryPath;
	}

	/** Return the repository dto. */
	public AzureDevOpsGitRepositoryDto getRepository(String repoName) throws ServiceCallException {
		return clientWithProjectInUrl.createAzureDevOpsGitRepositoryRestClient().getRepository(repoName);
	}

	/** Returns all subscriptions of the current project. */
	public List<ISubscriptionRestClient.Subscription> getHookSubscriptions() throws ServiceCallException {
		// Uses the client without the project segment, so the subscriptions returned are not
		// narrowed by this client's project name.
		return clientWithoutProjectInUrl.createSubscriptionRestClient().getSubscriptions().getValues();
	}

	/** Creates a webhook filtered by project id, repository id and event type. */
	public void createRepositoryWebHooks(String repositoryId, String projectId, String url, Set<String> eventTypes)
			throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
		// One subscription is created per event type; a failing call aborts the loop and leaves
		// earlier subscriptions in place.
		for (String eventType : eventTypes) {
			var subscription = createWebHookSubscription(repositoryId, projectId, url, eventType);
			MergeRequestUtils.performServiceCallWithLogging("create webhook",
					clientWithoutProjectInUrl.getServerAddress(), projectId,
					() -> subscriptionRestClient.createSubscription(subscription));
		}
	}

	/** Replaces a webhook filtered by project id, repository id and event type. */
	public void replaceRepositoryWebHook(String subscriptionId, String repositoryId, String projectId, String url,
			String eventType) throws ServiceCallException {
		ISubscriptionRestClient subscriptionRestClient = clientWithoutProjectInUrl.createSubscriptionRestClient();
		var subscription = createWebHookSubscription(repositoryId, projectId, url, eventType);
		MergeRequestUtils.performServiceCallWithLogging("replace webhook",
				clientWithoutProjectInUrl.getServerAddress(), subscriptionId,
				() -> subscriptionRestClient.replaceSubscription(subscriptionId, subscription));
	}

	private static ISubscriptionRestClient.Subscription createWebHookSubscription(String repositoryId,
			String projectId, String url, String eventType) {
		// The publisher inputs restrict the hook to the given repository and project; the consumer
		// posts to the given URL.
		return new ISubscriptionRestClient.Subscription("enabled", "tfs", eventType, "1.0-preview.1", "webHooks",
				"httpRequest", new ISubscriptionRestClient.PublisherInputs(repositoryId, projectId),
				new ISubscriptionRestClient.ConsumerInputs(url));
	}

	/** Returns all Pull Requests with status "active". */
	public List<AzureDevOpsGitPullRequestDto> getActivePullRequests() throws ServiceCallException {
		return clientWithProjectInUrl.createPullRequestRestClient().getPullRequests(getRepositoryPath()).getValues();
	}

	/** Returns the pull request with the given id. */
	public AzureDevOpsGitPullRequestDto getPullRequest(long pullRequestId) throws ServiceCallException {
		return clientWithProjectInUrl.createPullRequestRestClient().getPullRequest(repositoryPath, pullRequestId);
	}

	/** Returns the URL of the pull request with the given id. */
	public String getPullRequestUrl(long pullRequestId) {
		return getRepositoryUrl() + "/pullRequest/" + pullRequestId;
	}

	/** Returns paths of changed files in the latest pull request iteration, excluding deleted files. */
	public List<String> getPullRequestFiles(String repo, long pullRequestId) throws ServiceCallException {
		// The iteration count is used as the iteration id, so the changes are read from the newest
		// iteration.
		int iterationId = getPulLRequestIterationsCount(pullRequestId);
		List<AzureDevOpsGitChangeEntryDto> changeEntries = clientWithProjectInUrl.createPullRequestRestClient()
				.getPullRequestIterationChanges(repo, pullRequestId, iterationId).getChangeEntries();
		// Entries with change type "delete" are dropped because those paths no longer exist in the
		// pull request's head.
		return CollectionUtils.filterAndMap(changeEntries, changeEntry -> !"delete".equals(changeEntry.getChangeType()),
				changeEntry -> changeEntry.getChangeItem().getPath());
	}

	/** Creates a status of a pull request in a repository. */
	public void createPullRequestStatus(String repositoryName, int pullRequestId,
			AzureDevOpsGitPullRequestStatusDto pullRequestStatus) throws ServiceCallException {
		clientWithProjectInUrl.createPullRequestRestClient().createPullRequestStatus(repositoryName, pullRequestId,
				pullRequestStatus);
	}

	/** Updates the description of a pull request in a repository. */
	public void updatePullRequestDescription(String repositoryName, int pullRequestId,
			AzureDevOpsGitPullRequestDescriptionDto pullRequestDescription) throws ServiceCallException {
		MergeRequestUtils.performServiceCallWithLogging(
				"update pull request description: " + pullRequestDescription.description,
				clientWithProjectInUrl.getServerAddress(), pullRequestId,
				() -> updatePullRequestWithEditableCheck(repositoryName, pullRequestId, pullRequestDescription));
	}

	private Optional<AzureDevOpsGitPullRequestDto> updatePullRequestWithEditableCheck(String repositoryName,
			int pullRequestId, AzureDevOpsGitPullRequestDescriptionDto pullRequestDescription)
			throws ServiceCallException {
		// Over-long descriptions are rejected locally and logged instead of sending a request that
		// Azure DevOps would refuse.
		if (pullRequestDescription.description != null
				&& pullRequestDescription.description.length() > MAX_PULL_REQUEST_DESCRIPTION_LENGTH) {
			logDescriptionTooLong(repositoryName, pullRequestId);
			return Optional.empty();
		}
		try {
			// A null response from the update is turned into an empty Optional.
			return Optional.ofNullable(clientWithProjectInUrl.createPullRequestRestClient()
					.updatePullRequest(repositoryName, pullRequestId, pullRequestDescription));
		} catch (ServiceCallException e) {
			// Closed pull requests cannot be edited; this is logged at info level and treated as a
			// no-op instead of a failure.
			if (e.getResponseBody() != null && e.getResponseBody()
					.contains("Microsoft.TeamFoundation.Git.Server.GitPullRequestNotEditableException")) {
				interactionLogger.info(LoggingUtils.INTERACTION, new InteractionLogMessage(
						"Did not update the description of pull request \"%s\" in repository \"%s\" because it's already closed and Azure DevOps prevents modifying closed pull requests."
								.formatted(pullRequestId, repositoryName),
						clientWithProjectInUrl.getServerAddress(), Integer.toString(pullRequestId)));
				return Optional.empty();
			} else if (isDescriptionTooLongError(e)) {
				logDescriptionTooLong(repositoryName, pullRequestId);
				return Optional.empty();
			} else {
				// Any other service error is passed on to the caller.
				throw e;
			}
		}
	}

	/**
	 * Detects Azure DevOps's error response when the description exceeds its length limit. The description includes
	 * Melnevo's badges and warnings on top of the pull request description, so a pull request whose own description
	 * is already close to the limit cannot be updated.
	 */
	private static boolean isDescriptionTooLongError(ServiceCallException exception) {
		var responseBody = exception.getResponseBody();
		// Both fragments must appear in the body, so other errors mentioning only one of them are
		// rethrown.
		return responseBody != null && responseBody.contains("description")
				&& responseBody.contains("must not be longer than");
	}

	private void logDescriptionTooLong(String repositoryName, int pullRequestId) {
		interactionLogger.error(LoggingUtils.INTERACTION, new InteractionLogMessage(
				"Did not update the description of pull request \"%s\" in repository \"%s\" because the resulting description would exceed Azure DevOps's limit of %d characters. This usually means the pull request's own description is already close to the limit, so Melnevo could not add its badges or warnings."
						.formatted(pullRequestId, repositoryName, MAX_PULL_REQUEST_DESCRIPTION_LENGTH),
				clientWithProjectInUrl.getServerAddress(), Integer.toString(pullRequestId)));
	}

	/** Returns Azure DevOps threads that are related to Melnevo comments and not deleted. */
	public List<AzureDevOpsGitPullRequestThreadDto> getMelnevoThreads(String repositoryName, int pullRequestId)
			throws ServiceCallException {
		List<AzureDevOpsGitPullRequestThreadDto> threadDtos = clientWithProjectInUrl.createPullRequestRestClient()
				.getPullRequestThreads(repositoryName, pullRequestId).getValues();
		// Only threads with a thread context are kept, which separates file-anchored threads from
		// the aggregated test gap threads below.
		return CollectionUtils.filter(threadDtos, thread -> !thread.isDeleted() && thread.getThreadContext() != null
				&& containsMelnevoComment(thread.getComments()));
	}

	/** Returns Azure DevOps threads that are related to commits, not deleted, and marked as CCP. */
	public List<AzureDevOpsGitPullRequestThreadDto> getMelnevoAggregatedTestGapThreads(String repositoryName,
			int pullRequestId) throws ServiceCallException {
		List<AzureDevOpsGitPullRequestThreadDto> threadDtos = clientWithProjectInUrl.createPullRequestRestClient()
				.getPullRequestThreads(repositoryName, pullRequestId).getValues();
		// The null-context condition is the opposite of the filter above, so no thread is returned
		// by both methods.
		return CollectionUtils.filter(threadDtos, thread -> !thread.isDeleted() && thread.getThreadContext() == null
				&& containsListOfMarkdownMelnevoTestGapComments(thread.getComments()));
	}

	/** Checks whether a list of Azure DevOps comments includes a Melnevo comment. */
	private static boolean containsMelnevoComment(List<AzureDevOpsGitThreadCommentDto> threadComments) {
		return CollectionUtils.anyMatch(threadComments,
				threadComment -> CcpCommentUtils.isMelnevoFindingsComment(threadComment.getContent())
						|| CcpCommentUtils.isMarkdownMelnevoTestGapComment(threadComment.getContent()));
	}

	/** Checks whether a list of Azure DevOps comments includes a Melnevo test gap summary comment. */
	private static boolean containsListOfMarkdownMelnevoTestGapComments(
			List<AzureDevOpsGitThreadCommentDto> threadComments) {
		return CollectionUtils.anyMatch(threadComments,
				threadComment -> CcpCommentUtils.isMelnevoTestGapSummaryComment(threadComment.getContent()));
	}

	/** Deletes a single comment from an Azure DevOps Pull Request. */
	public void deletePullRequestComment(String repositoryName, int pullRequestId, int threadId,
			AzureDevOpsGitThreadCommentDto comment) throws ServiceCallException {
		MergeRequestUtils.performServiceCallWithLogging("delete pull request comment: " + comment.getContent(),
				clientWithProjectInUrl.getServerAddress(), comment.getId(),
				() -> clientWithProjectInUrl.createPullRequestRestClient().deletePullRequestComment(repositoryName,
						pullRequestId, threadId, comment.getId()));
	}

	/** Creates a Azure DevOps comment thread. */
	public void createPullRequestThread(String repositoryName, int pullRequestId,
			AzureDevOpsGitPullRequestThreadDto thread) throws ServiceCallException {
		MergeRequestUtils.performServiceCallWithLogging("create pull request comment: " + thread.printThreadComments(),
				clientWithProjectInUrl.getServerAddress(), pullRequestId,
				() -> clientWithProjectInUrl.createPullRequestRestClient().createPullRequestThread(repositoryName,
						pullRequestId, thread));
	}

	/** Updates the status of a Azure DevOps comment thread. */
	public void updatePullRequestThreadStatus(String repositoryName, int pullRequestId, int threadId,
			String status) throws ServiceCallException {
		clientWithProjectInUrl.createPullRequestRestClient().updatePullRequestThread(repositoryName, pullRequestId,
				threadId, new AzureDevOpsGitPullRequestThreadDto(status));
	}

	/** Creates a comment in a Azure DevOps Pull Request Thread. */
	public void addCommentToPullRequestThread(String repositoryName, int pullRequestID, int threadId,
			AzureDevOpsGitThreadCommentDto comment) throws ServiceCallException {
		clientWithProjectInUrl.createPullRequestRestClient().addPullRequestComment(repositoryName, pullRequestID,
				threadId, comment);
	}

	/** Updates the content of a comment in a Azure DevOps Pull Request Thread. */
	public void updateThreadComment(String repositoryName, int pullRequestID, int threadId, int commentId,
			String newContent) throws ServiceCallException {
		clientWithProjectInUrl.createPullRequestRestClient().updatePullRequestComment(repositoryName, pullRequestID,
				threadId, commentId, new AzureDevOpsGitThreadCommentDto(newContent));
	}

	/** Returns the total number of iterations of the given pull request. */
	public int getPulLRequestIterationsCount(long pullRequestId) throws ServiceCallException {
		// The same value serves as the latest iteration id in the file lookup above.
		return clientWithProjectInUrl.createPullRequestRestClient()
				.getPullRequestIterations(repositoryPath, pullRequestId).getCount();
	}
}
