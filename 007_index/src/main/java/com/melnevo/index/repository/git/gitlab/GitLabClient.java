package com.melnevo.index.repository.git.gitlab;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.gitlab.data.EAccessLevel;
import com.melnevo.index.repository.git.gitlab.data.GitLabCommitStatus;
import com.melnevo.index.repository.git.gitlab.data.GitLabDiscussion;
import com.melnevo.index.repository.git.gitlab.data.GitLabHook;
import com.melnevo.index.repository.git.gitlab.data.GitLabMergeRequest;
import com.melnevo.index.repository.git.gitlab.data.GitLabNote;
import com.melnevo.index.repository.git.gitlab.data.GitLabProject;
import com.melnevo.index.repository.git.gitlab.data.GitlabProjectLanguages;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A small and incomplete GitLab client that implements VERY specific calls used within the project.
 */
public class GitLabClient {

	/**
	 * The limit of how many items we fetch per page in case we need to handle pagination using a link header
	 */
	private static final int PAGE_LIMIT = 100;

	private final String baseUrl;
	private final IGitLabApi gitlab;
	private final Logger logger;

	public GitLabClient(String baseUrl, String accessToken, Logger interactionLogger) {
		logger = interactionLogger;

		// A trailing slash is needed so that relative Retrofit paths and getMergeRequestUrl append
		// to the base path rather than replacing its last segment.
		this.baseUrl = StringUtils.ensureEndsWith(baseUrl, "/");
		this.gitlab = Retrofit.builder(this.baseUrl)
				.withBearerAuthentication(accessToken).withInteractionLogger(interactionLogger)
				.create(IGitLabApi.class);
	}

	/**
	 * @param repositoryName The path of the repository (e.g. "my/repo")
	 */
	public GitLabProject getProject(String repositoryName) throws ServiceCallException {
		return gitlab.getProject(repositoryName);
	}

	/**
	 * @param repositoryName The path of the repository (e.g. "my/repo")
	 */
	public List<GitLabHook> listProjectHooks(String repositoryName) throws ServiceCallException {
		// Wraps the returned array in a fixed-size list backed by it, so adding or removing
		// elements throws.
		return Arrays.asList(gitlab.getProjectHooks(repositoryName));
	}

	/**
	 * List all projects the user has maintainer access to.
	 */
	public List<GitLabProject> listProjectsUserHasMaintainerAccessTo() throws ServiceCallException {
		// Single call with no pagination, so only what GitLab returns in that one response is
		// listed.
		return gitlab.getProjectsWithAccessLevel(EAccessLevel.MAINTAINER.getLevel());
	}

	/**
	 * List all projects the user has at least reporter access to.
	 */
	public List<GitLabProject> listProjectsUserHasReporterAccessTo() throws ServiceCallException {
		// Single call with no pagination, as in listProjectsUserHasMaintainerAccessTo.
		return gitlab.getProjectsWithAccessLevel(EAccessLevel.REPORTER.getLevel());
	}

	/**
	 * Get the languages for the given project
	 *
	 * @param projectId id of the project
	 * @return GitlabProjectLanguages object that holds the information about the languages that are used in this project
	 */
	public GitlabProjectLanguages getLanguagesForProject(String projectId) throws ServiceCallException {
		return gitlab.getLanguagesForProject(projectId);
	}

	/**
	 * @param repositoryName The path of the repository (e.g. "my/repo")
	 * @param targetUrl      The URL to notify
	 */
	public void createProjectHook(String repositoryName, String targetUrl) throws ServiceCallException {
		// The four boolean flags are passed to the GitLabHook constructor in the same order here
		// as in updateProjectHook, so an update reproduces the hook as it was created.
		GitLabHook newProjectHook = new GitLabHook(targetUrl, true, true, true, false);
		gitlab.postProjectHook(repositoryName, newProjectHook);
	}

	/**
	 * @param hookId         Id of the hook that should be updated
	 * @param repositoryName The path of the repository (e.g. "my/repo")
	 * @param targetUrl      The URL to notify
	 */
	public void updateProjectHook(int hookId, String repositoryName, String targetUrl) throws ServiceCallException {
		GitLabHook newProjectHook = new GitLabHook(targetUrl, true, true, true, false);
		gitlab.updateProjectHook(repositoryName, hookId, newProjectHook);
	}

	/**
	 * Gets the merge request with the given id (GitLabs internal merge request
	 * id, not the number one sees in the group)
	 */
	public GitLabMergeRequest getMergeRequest(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		return gitlab.getMergeRequest(repositoryName, mergeRequestId);
	}

	public String getMergeRequestUrl(String repositoryName, long mergeRequestId) {
		return baseUrl + repositoryName + "/merge_requests/" + mergeRequestId;
	}

	public void updateMergeRequestDescription(String repositoryName, long mergeRequestId, String newDescription)
			throws ServiceCallException {
		logger.traceEntry();
		logger.debug("Attempting to update description of GitLab merge request in repo {} to say \"{}\"", repositoryName, newDescription);
		gitlab.updateMergeRequestDescription(repositoryName, mergeRequestId, newDescription);
		logger.traceExit();
	}

	/**
	 * List all open merge requests for the given repository.
	 */
	public List<GitLabMergeRequest> listOpenMergeRequests(String repositoryName) throws ServiceCallException {
		// Requests pages of PAGE_LIMIT items and follows the Link header until no next page
		// remains, collecting every page into one list.
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(
				() -> gitlab.getOpenMergeRequests(repositoryName, PAGE_LIMIT),
				gitlab::getNextOpenMergeRequests
		);
	}

	/**
	 * Gets the merge request with the given id plus the list of changes.
	 */
	public GitLabMergeRequest getMergeRequestWithChanges(String repositoryName, long mergeRequestId)
			throws ServiceCallException {
		return gitlab.getMergeRequestWithChanges(repositoryName, mergeRequestId);
	}

	/**
	 * GitLab returns both open and resolved discussions. This function does not filter for discussions in a certain resolution state.
	 */
	public List<GitLabDiscussion> listOpenOrResolvedMergeRequestDiscussions(String repositoryName,
																			long mergeRequestId) throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
						gitlab.getMergeRequestDiscussions(repositoryName, mergeRequestId, PAGE_LIMIT),
				gitlab::getNextMergeRequestDiscussions
		);
	}

	/**
	 * Creates a new merge request discussion in the given repository
	 */
	public GitLabDiscussion createMergeRequestDiscussion(String repositoryName, long mergeRequestId,
														 GitLabNote note) throws ServiceCallException {
		return gitlab.createMergeRequestDiscussion(repositoryName, mergeRequestId, note);
	}

	/**
	 * Changes the resolution state of the given discussion.
	 */
	public void resolveMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
											  boolean resolved) throws ServiceCallException {
		gitlab.resolveMergeRequestDiscussion(repositoryName, mergeRequestId, discussionId, resolved);
	}

	/**
	 * Updates the body of the note with id {@code noteId} within the discussion with id {@code discussionId} in the
	 * target repository to the text of {@code newBody}.
	 */
	public void updateMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
											 long noteId, String newBody) throws ServiceCallException {
		gitlab.updateMergeRequestDiscussionNote(repositoryName, mergeRequestId, discussionId, noteId, newBody);
	}

	/**
	 * Replies to the merge request discussion with id {@code discussionId} in the target repository.
	 */
	public void replyToMergeRequestDiscussion(String repositoryName, long mergeRequestId, String discussionId,
											  String body)
			throws ServiceCallException {
		gitlab.addNoteToDiscussion(repositoryName, mergeRequestId, discussionId, body);
	}

	/**
	 * Deletes the note with {@code noteId} from the merge request in the target repository.
	 */
	public void deleteMergeRequestNote(String repositoryName, long mergeRequestId, long noteId)
			throws ServiceCallException {
		gitlab.deleteMergeRequestNote(repositoryName, mergeRequestId, noteId);
	}

	/**
	 * Queries GitLab for the user's {@link EAccessLevel} to the project
	 */
	public EAccessLevel getProjectAccessLevel(String repositoryName) throws ServiceCallException {
		// Costs two requests: one to look up the current user id, then one for that user's
		// membership in the project.
		return gitlab.getProjectUser(repositoryName, getCurrentUserId()).getAccessLevel();
	}

	private long getCurrentUserId() throws ServiceCallException {
		return gitlab.getUser().id();
	}

	/**
	 * Lists all statuses of the given commit.
	 */
	public List<GitLabCommitStatus> getCommitStatuses(String repositoryName, String commitSha)
			throws ServiceCallException {
		return HttpPaginationUtils.executeGetWithLinkHeaderPagination(() ->
						gitlab.getCommitStatuses(repositoryName, commitSha, PAGE_LIMIT),
				gitlab::getNextCommitStatuses
		);
	}


	/**
	 * @return the version number of the GitLab instance we're connected to
	 */
	public String getVersion() throws ServiceCallException {
		return gitlab.getVersion().version();
	}
}
