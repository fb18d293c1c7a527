package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.converter.ResponseBodyConverter;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommit;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Thin wrapper over the GitLab REST API; every request carries the access token as bearer auth and
 * passes through HTML validation and error-message rewriting.
 */
public class GitLabClient {

	/** Number of entities that is being returned per page by gitlab api call when not overridden. */
	private static final int PAGE_LIMIT = 100;

	private static final String GITLAB_COM_BASE_URL = "https://gitlab.com/";

	private static final MediaType TEXT_HTML = MediaType.get("text/html");

	private final String baseUrl;

	protected final IGitLabApi gitlab;

	private final Logger logger;

	/**
	 * @param baseUrl     Gitlab instance base url (For example "https://gitlab.com/")
	 * @param accessToken Access token to the gitlab instance.
	 * @param logger      logger
	 */
	public GitLabClient(String baseUrl, String accessToken, Logger logger) {
		this.logger = logger;
		// A trailing slash is required so relative API paths and the merge request URL built below
		// resolve under the base path instead of replacing its last segment.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		// The validator rejects HTML bodies before conversion, and the interceptor appends
		// readable reasons to failed responses' status messages.
		gitlab = Retrofit.builder(this.baseUrl).withBearerAuthentication(accessToken).withInteractionLogger(logger)
				.withResponseValidators((responseBody, type) -> validateNoHtmlResponse(responseBody))
				.withInterceptors(new GitLabErrorMessageInterceptor()).create(IGitLabApi.class);
	}

	/**
	 * Validates that the response body is not an HTML page. If GitLab returns HTML (e.g. a login or error page),
	 * it indicates that the base URI is incorrect.
	 */
	private void validateNoHtmlResponse(ResponseBody response) throws IOException {
		// Only HTML is rejected; other content types, including a missing one, pass through
		// unchanged.
		if (!ResponseBodyConverter.isOfContentType(response.contentType(), TEXT_HTML)) {
			return;
		}

		String baseUrlPath = URI.create(baseUrl).getPath();
		String baseMessage = "GitLab returned an HTML page. This likely indicates a wrong base URI.";

		// if this is not just the root path (possible in server setups)
		boolean hasNonRootPath = baseUrlPath != null && !baseUrlPath.equals("/");
		if (hasNonRootPath) {
			// On gitlab.com any path is wrong, so the exact expected base URL can be named.
			if (baseUrl.startsWith(GITLAB_COM_BASE_URL)) {
				throw new IOException(baseMessage
						+ " The URI should not have a path in the credentials config. Should be: '" + GITLAB_COM_BASE_URL + "'.");
			}
			// On self-hosted servers a path can be legitimate, so only a hint is given.
			throw new IOException(baseMessage
					+ " Please check that the base URI in the credentials config is valid and does not contain the repository name"
					+ ", e.g. " + GITLAB_COM_BASE_URL);
		}

		throw new IOException(baseMessage);
	}

	/** @see IGitLabApi#getProject(String) */
	public GitLabProject getProject(String repositoryPath) throws ServiceCallException {
		return gitlab.getProject(repositoryPath);
	}

	/** @see IGitLabApi#getProjectHooks(String) */
	public List<GitLabHook> listProjectHooks(String repositoryPath) throws ServiceCallException {
		// The API returns an array; the list is fixed-size and cannot be added to.
		return Arrays.asList(gitlab.getProjectHooks(repositoryPath));
	}

	/** Returns a list of all projects the users of the access token has at least reporter access to. */
	public List<GitLabProject> listProjectsUserHasReporterAccessTo() throws ServiceCallException {
		// Follows the Link header page by page until no next link remains, so all projects are
		// returned regardless of PAGE_LIMIT.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getProjectsWithAccessLevel(EAccessLevel.REPORTER.getLevel(), PAGE_LIMIT),
				gitlab::getNextProjectsWithAccessLevel);
	}

	/** @see IGitLabApi#getLanguagesForProject(String) */
	public GitlabProjectLanguages getLanguagesForProject(String projectId) throws ServiceCallException {
		return gitlab.getLanguagesForProject(projectId);
	}

	/**
	 * Creates a hook to repositoryPath with given targetUrl and needed trigger permissions.
	 */
	public void createProjectHook(String repositoryPath, String targetUrl) throws ServiceCallException {
		// needed triggers
		GitLabHook hook = new GitLabHook(targetUrl, true, true, true, false);
		gitlab.postProjectHook(repositoryPath, hook);
	}

	/**
	 * Updates hook to repositoryPath with given targetUrl and needed trigger permissions.
	 */
	public void updateProjectHook(int hookId, String repositoryPath, String targetUrl) throws ServiceCallException {
		// needed triggers
		GitLabHook hook = new GitLabHook(targetUrl, true, true, true, false);
		gitlab.updateProjectHook(repositoryPath, hookId, hook);
	}

	/** @see IGitLabApi#getMergeRequest(String, long) */
	public GitLabMergeRequest getMergeRequest(String repositoryPath, long mergeRequestId) throws ServiceCallException {
		return gitlab.getMergeRequest(repositoryPath, mergeRequestId);
	}

	public String getMergeRequestUrl(String repositoryPath, long mergeRequestId) {
		// Builds a browser URL, not an API URL; relies on baseUrl ending in "/" and repositoryPath
		// having no leading slash.
		return this.baseUrl + repositoryPath + "/merge_requests/" + mergeRequestId;
	}

	/** @see IGitLabApi#updateMergeRequestDescription */
	public void updateMergeRequestDescription(String repositoryPath, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		logger.traceEntry();
		logger.debug("Attempting to update description of GitLab merge request in repo {} to say \"{}\"",
				repositoryPath, newDescription);
		gitlab.updateMergeRequestDescription(repositoryPath, mergeRequestId, newDescription);
		logger.traceExit();
	}

	/**
	 * List all open merge requests of the project at the given repository path.
	 *
	 * @see IGitLabApi#getOpenMergeRequests(String, int)
	 */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryPath) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getOpenMergeRequests(repositoryPath, PAGE_LIMIT),
				gitlab::getNextOpenMergeRequests);
	}

	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryPath, long mergeRequestId)
			throws ServiceCallException {
		return gitlab.getMergeRequestWithChanges(repositoryPath, mergeRequestId);
	}

	/**
	 * List all existing discussions of the merge request. This includes both open and resolved discussions.
	 *
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request used for discussions
	 */
	public List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions(String repositoryPath, long mergeRequestId)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getMergeRequestDiscussions(repositoryPath, mergeRequestId, PAGE_LIMIT),
				gitlab::getNextMergeRequestDiscussions);
	}

	/**
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request used for discussions
	 * @param note to be created
	 * @see IGitLabApi#createMergeRequestDiscussion
	 */
	public GitLabDiscussion createMergeRequestDiscussion(String repositoryPath, long mergeRequestId, GitLabNote note)
			throws ServiceCallException {
		return gitlab.createMergeRequestDiscussion(repositoryPath, mergeRequestId, note);
	}

	/**
	 * Resolves or unresolves a discussion in a merge request.
	 *
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request
	 * @param discussionId   the ID of the discussion to resolve
	 * @param resolved       true to resolve, false to unresolve
	 * @see IGitLabApi#resolveMergeRequestDiscussion(String, long, String, boolean)
	 */
	public void resolveMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
											  boolean resolved) throws ServiceCallException {
		gitlab.resolveMergeRequestDiscussion(repositoryPath, mergeRequestId, discussionId, resolved);
	}

	/**
	 * Updates the body of a note in a discussion.
	 *
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request
	 * @param discussionId   the ID of the discussion containing the note
	 * @param noteId         the ID of the note to update
	 * @param newBody        the new body text
	 * @see IGitLabApi#updateMergeRequestDiscussionNote
	 */
	public void updateMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
											 long noteId, String newBody) throws ServiceCallException {
		gitlab.updateMergeRequestDiscussionNote(repositoryPath, mergeRequestId, discussionId, noteId, newBody);
	}

	/**
	 * Adds a note to an existing discussion, creating a reply.
	 *
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request
	 * @param discussionId   the ID of the discussion to reply to
	 * @param body           the text of the reply
	 * @see IGitLabApi#addNoteToDiscussion
	 */
	public void replyToMergeRequestDiscussion(String repositoryPath, long mergeRequestId, String discussionId,
											  String body) throws ServiceCallException {
		gitlab.addNoteToDiscussion(repositoryPath, mergeRequestId, discussionId, body);
	}

	/**
	 * Deletes an individual merge request note (comment) by its ID.
	 *
	 * @param repositoryPath path of the project
	 * @param mergeRequestId iid of the merge request
	 * @param noteId         the ID of the note to delete
	 * @see IGitLabApi#deleteMergeRequestNote
	 */
	public void deleteMergeRequestNote(String repositoryPath, long mergeRequestId, long noteId)
			throws ServiceCallException {
		gitlab.deleteMergeRequestNote(repositoryPath, mergeRequestId, noteId);
	}

	/** @see IGitLabApi#getProjectUser */
	public EAccessLevel getProjectAccessLevel(String repositoryPath) throws ServiceCallException {
		// Takes two requests: one for the token's own user id, then one for that user's membership
		// in the project.
		return gitlab.getProjectUser(repositoryPath, getCurrentUserId()).getAccessLevel();
	}

	private int getCurrentUserId() throws ServiceCallException {
		return gitlab.getUser().id();
	}

	/**
	 * Returns all build statuses for a given commit sha, handling pagination.
	 */
	public List<GitLabCommitStatus> getCommitStatuses(String repositoryPath, String commitSha)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getCommitStatuses(repositoryPath, commitSha, PAGE_LIMIT),
				gitlab::getNextCommitStatuses);
	}

	/**
	 * Returns the list of commits for the given repository and ref. If refName is null, the commits
	 * for the default branch are returned.
	 *
	 * @throws ServiceCallException If the service call fails.
	 */
	public List<GitLabCommit> getCommits(String repositoryPath, @Nullable String refName)
			throws ServiceCallException {
		// A null refName is passed through so GitLab returns default-branch commits; only the
		// first page the API returns is read.
		return Arrays.asList(gitlab.getCommits(repositoryPath, refName));
	}

	public String getVersion() throws ServiceCallException {
		return gitlab.getVersion().version();
	}
}
