package com.melnevo.index.repository.git.scm_manager;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.scm_manager.data.ScmFindingsBadge;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerCiStatus;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerDiff;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequestComments;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerPullRequests;
import com.melnevo.index.repository.git.scm_manager.data.ScmManagerRepository;
import com.melnevo.index.repository.git.scm_manager.data.ScmMelnevoPluginUrl;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * SCM-Manager REST API definition
 */
public interface IScmManagerApi extends IRetrofitApi {

	/**
	 * Versioned media type of the Melnevo plugin's pull request resources. It is used as Accept
	 * for reading pull requests and comments and as Content-Type for posting comments, so changing
	 * it affects all of them together.
	 */
	String MELNEVO_PULL_REQUEST_CONTENT_TYPE = "application/vnd.scmm-melnevoPullRequest+json;v=2";
	String ACCEPT_MELNEVO_PULL_REQUEST_HEADER = "Accept: " + MELNEVO_PULL_REQUEST_CONTENT_TYPE;

	// Base paths
	String REST_API_BASE_PATH = "api/v2/";
	/**
	 * Plugin endpoints sit below the core REST base. A 404 on any path containing "/melnevo/" is
	 * reported by the client as a missing plugin.
	 */
	String MELNEVO_PLUGIN_API_BASE_PATH = REST_API_BASE_PATH + "melnevo/";

	// ----------- URL path parameter definition ----------- //
	String REPOSITORY_NAMESPACE_PARAMETER_NAME = "namespace";
	String REPOSITORY_NAME_PARAMETER_NAME = "repositoryName";
	String PULL_REQUEST_ID_PARAMETER_NAME = "pullRequestId";
	String CI_STATUS_TYPE_PARAMETER_NAME = "ciStatusType";
	String CI_STATUS_NAME_PARAMETER_NAME = "ciStatusName";
	String SOURCE_BRANCH_PARAMETER_NAME = "sourceBranch";
	String TARGET_BRANCH_PARAMETER_NAME = "targetBranch";
	String COMMENT_ID_PARAMETER_NAME = "commentId";

	// ----------- URL path segment definition ----------- //
	String REPOSITORY_IDENTIFIER_PATH_SEGMENT = "{" + REPOSITORY_NAMESPACE_PARAMETER_NAME + "}/{"
			+ REPOSITORY_NAME_PARAMETER_NAME + "}";

	// ----------- API endpoint definitions ----------- //
	String REPOSITORY_API_ENDPOINT = REST_API_BASE_PATH + "repositories/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT;
	/**
	 * Resolves to e.g. "api/v2/melnevo/pull-request/{namespace}/{repositoryName}". It is
	 * relative, so the client's base URL must end in "/" for it to append rather than replace the
	 * last segment.
	 */
	String PULL_REQUESTS_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "pull-request/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT;
	/**
	 * Appends the numeric pull request id, e.g. ".../pull-request/ns/repo/42".
	 */
	String SINGLE_PULL_REQUEST_API_ENDPOINT =
			PULL_REQUESTS_API_ENDPOINT + "/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";
	/**
	 * Both the PUT and the GET of the findings badge use this path.
	 */
	String PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT = SINGLE_PULL_REQUEST_API_ENDPOINT + "/findings";
	/**
	 * Comments live under "pull-request/comments/" rather than below the single pull request path,
	 * so they are not derived from SINGLE_PULL_REQUEST_API_ENDPOINT.
	 */
	String PULL_REQUEST_COMMENTS_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "pull-request/comments/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT + "/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}";
	/**
	 * A comment id is a String here, unlike the numeric pull request id.
	 */
	String SINGLE_PULL_REQUEST_COMMENT_API_ENDPOINT =
			PULL_REQUEST_COMMENTS_API_ENDPOINT + "/{" + COMMENT_ID_PARAMETER_NAME + "}";
	/**
	 * Core CI endpoint, e.g. "api/v2/ci/ns/repo/pullrequest/42/{type}/{name}". The type and name
	 * come from the CiStatus body itself.
	 */
	String PULL_REQUEST_CI_STATUS_API_ENDPOINT = REST_API_BASE_PATH + "ci/"
			+ REPOSITORY_IDENTIFIER_PATH_SEGMENT + "/pullrequest/{" + PULL_REQUEST_ID_PARAMETER_NAME + "}/{" + CI_STATUS_TYPE_PARAMETER_NAME
			+ "}/{" + CI_STATUS_NAME_PARAMETER_NAME + "}";
	/**
	 * Per-repository plugin configuration that receives this instance's URL.
	 */
	String MELNEVO_PLUGIN_CONFIGURATION_API_ENDPOINT =
			MELNEVO_PLUGIN_API_BASE_PATH + "configuration/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT;

	/**
	 * Source branch comes before target in the path. Swapping them yields the reverse diff.
	 */
	String DIFF_API_ENDPOINT = REST_API_BASE_PATH + "repositories/" + REPOSITORY_IDENTIFIER_PATH_SEGMENT +
			"/incoming/{" + SOURCE_BRANCH_PARAMETER_NAME + "}/{" + TARGET_BRANCH_PARAMETER_NAME + "}/diff/parsed";


	/**
	 * Returns the definition of the repository with the given namespace and name.
	 */
	@Headers("Accept: application/vnd.scmm-repository+json;v=2")
	@GET(REPOSITORY_API_ENDPOINT)
	ScmManagerRepository getRepository(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String repositoryName
	) throws ServiceCallException;

	/**
	 * API call to get information about a pull request.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(SINGLE_PULL_REQUEST_API_ENDPOINT)
	ScmManagerPullRequests.PullRequest getPullRequest(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String repositoryNamespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String repositoryName,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId
	) throws ServiceCallException;

	/**
	 * API call to report a CI status for a pull request.
	 */
	@Headers("Content-Type: application/vnd.scmm-cistatus+json;v=2")
	@PUT(PULL_REQUEST_CI_STATUS_API_ENDPOINT)
	Void putCiStatus(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path(CI_STATUS_TYPE_PARAMETER_NAME) String statusType,
			@Path(CI_STATUS_NAME_PARAMETER_NAME) String statusName,
			@Body ScmManagerCiStatus.CiStatus ciStatus
	) throws ServiceCallException;

	/**
	 * Passes the melnevo url configured within this instance, to the SCM-Manager melnevo plugin
	 */
	@Headers("Content-Type: application/json")
	@PUT(MELNEVO_PLUGIN_CONFIGURATION_API_ENDPOINT)
	Void putMelnevoInstanceUrl(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Body ScmMelnevoPluginUrl melnevoUrl
	) throws ServiceCallException;

	/**
	 * API call to report the findings badge for a pull request.
	 */
	@Headers("Content-Type: application/vnd.scmm-melnevoFindings+json;v=2")
	@PUT(PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT)
	Void putFindingsBadge(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body ScmFindingsBadge findingsBadge
	) throws ServiceCallException;

	/**
	 * No Accept header is set here, unlike the other plugin reads.
	 */
	@GET(PULL_REQUEST_FINDINGS_BADGE_API_ENDPOINT)
	ScmFindingsBadge getFindingsBadge(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId
	) throws ServiceCallException;
	
	/**
	 * Returns all currently open pull requests.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(PULL_REQUESTS_API_ENDPOINT + "?status=OPEN")
	ScmManagerPullRequests.PullRequests getOpenPullRequests(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name
	) throws ServiceCallException;

	/**
	 * Returns a parsed diff which represents all modifications required to merge the provided source and target
	 * branches.
	 */
	@Headers("Accept: application/vnd.scmm-diffParsed+json;v=2")
	@GET(DIFF_API_ENDPOINT)
	ScmManagerDiff.Diff getPullRequestDiff(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(SOURCE_BRANCH_PARAMETER_NAME) String sourceBranch,
			@Path(TARGET_BRANCH_PARAMETER_NAME) String targetBranch
	) throws ServiceCallException;

	/**
	 * Returns all comments this plugin (melnevo user) added to a pull request.
	 */
	@Headers(ACCEPT_MELNEVO_PULL_REQUEST_HEADER)
	@GET(PULL_REQUEST_COMMENTS_API_ENDPOINT)
	ScmManagerPullRequestComments.PullRequestComments getPullRequestComments(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId
	) throws ServiceCallException;

	/**
	 * Adds a comment to a pull request.
	 */
	@Headers("Content-Type: " + MELNEVO_PULL_REQUEST_CONTENT_TYPE)
	@POST(PULL_REQUEST_COMMENTS_API_ENDPOINT)
	Void postPullRequestComment(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Body ScmManagerPullRequestComments.PullRequestComment comment
	) throws ServiceCallException;

	/**
	 * Deletes a comment in a pull request.
	 */
	@DELETE(SINGLE_PULL_REQUEST_COMMENT_API_ENDPOINT)
	Void deletePullRequestComment(
			@Path(REPOSITORY_NAMESPACE_PARAMETER_NAME) String namespace,
			@Path(REPOSITORY_NAME_PARAMETER_NAME) String name,
			@Path(PULL_REQUEST_ID_PARAMETER_NAME) long pullRequestId,
			@Path(COMMENT_ID_PARAMETER_NAME) String commentId
	) throws ServiceCallException;
}
