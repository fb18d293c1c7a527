package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginatedRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestCommit;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Url;

/**
 * Retrofit declarations for the Bitbucket Cloud REST API (version 2.0) endpoints that Melnevo calls. Paginated
 * resources are read page by page through the absolute page URLs that Bitbucket returns.
 */
public interface IBitbucketCloudApi extends IRetrofitApi {

	/** Returns the repository {@code workspace/repoSlug}. */
	@GET("2.0/repositories/{workspace}/{repoSlug}")
	BitbucketCloudRepository getInstallationRepository(@Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug) throws ServiceCallException;

	/** Returns the page of pull requests at the given absolute URL. */
	@GET
	BitbucketCloudPaginatedPullRequest getPullRequestPaginationPage(@Url String pageUrl) throws ServiceCallException;

	/** Returns the pull request with the given id. */
	@GET("2.0/repositories/{workspace}/{repoSlug}/pullrequests/{pullRequestId}")
	BitbucketCloudPullRequest getPullRequest(@Path("workspace") String workspace, @Path("repoSlug") String repoSlug,
			@Path("pullRequestId") long pullRequestId) throws ServiceCallException;

	/** Returns the workspace with the given slug or UUID; the name comes URL-encoded. */
	@GET("2.0/workspaces/{workspace}")
	BitbucketCloudWorkspace getWorkspace(@Path(value = "workspace", encoded = true) String workspace) throws ServiceCallException;

	/** Returns the commit with the given (possibly short) hash. */
	@GET("2.0/repositories/{workspace}/{repoSlug}/commit/{commit}")
	BitbucketCloudPullRequestCommit getCommit(@Path("workspace") String workspace, @Path("repoSlug") String repoSlug,
			@Path("commit") String commit) throws ServiceCallException;

	/** Creates or updates the build status of the commit. */
	@POST("2.0/repositories/{workspace}/{repoSlug}/commit/{commit}/statuses/build")
	Void postCommitStatus(@Body CommitStatus status, @Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug, @Path("commit") String commit) throws ServiceCallException;

	/** Returns the page of repositories at the given absolute URL. */
	@GET
	BitbucketCloudPaginatedRepository getRepositoryPaginationPage(@Url String pageUrl) throws ServiceCallException;

	/** Adds the annotations to the report with the given id on the commit. */
	@POST("2.0/repositories/{workspace}/{repoSlug}/commit/{commit}/reports/{reportId}/annotations")
	Void postReportAnnotations(@Path("reportId") String reportId, @Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug, @Path("commit") String commit,
			@Body List<BitbucketCloudCommitReportAnnotation> annotations) throws ServiceCallException;

	/** Creates the report with the given id on the commit, or replaces it if it exists. */
	@PUT("2.0/repositories/{workspace}/{repoSlug}/commit/{commit}/reports/{reportId}")
	BitbucketCloudCommitReport postCommitReport(@Path("reportId") String reportId, @Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug, @Path("commit") String commit, @Body BitbucketCloudCommitReport report)
			throws ServiceCallException;

	/** Updates the pull request with the given id. */
	@PUT("2.0/repositories/{workspace}/{repoSlug}/pullrequests/{pullRequestId}")
	BitbucketCloudPullRequest putUpdatePullRequest(@Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug, @Path("pullRequestId") long pullRequestId,
			@Body BitbucketCloudPullRequest pullRequest) throws ServiceCallException;

	/** Deletes the report with the given id (and its annotations) from the commit. */
	@DELETE("2.0/repositories/{workspace}/{repoSlug}/commit/{commit}/reports/{reportId}")
	Void deleteReport(@Path("reportId") String reportId, @Path("workspace") String workspace,
			@Path("repoSlug") String repoSlug, @Path("commit") String commit) throws ServiceCallException;

	/** Returns the page of pull request comments at the given absolute URL. */
	@GET
	BitbucketCloudPaginatedPullRequestComment getPullRequestCommentPaginationPage(@Url String pageUrl)
			throws ServiceCallException;

	/** Adds the comment to the pull request. */
	@POST("2.0/repositories/{workspace}/{repoSlug}/pullrequests/{pullRequestId}/comments")
	Void postPullRequestComment(@Path("workspace") String workspace, @Path("repoSlug") String repoSlug,
			@Path("pullRequestId") long pullRequestId, @Body BitbucketCloudPullRequestComment comment)
			throws ServiceCallException;

	/** Deletes the comment from the pull request. */
	@DELETE("2.0/repositories/{workspace}/{repoSlug}/pullrequests/{pullRequestId}/comments/{commentId}")
	Void deletePullRequestComment(@Path("workspace") String workspace, @Path("repoSlug") String repoSlug,
			@Path("pullRequestId") long pullRequestId, @Path("commentId") long commentId) throws ServiceCallException;
}
