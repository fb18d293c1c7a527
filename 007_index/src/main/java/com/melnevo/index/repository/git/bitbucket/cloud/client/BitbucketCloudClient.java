package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pagination.BitbucketCloudPaginationReader;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest.BitbucketCloudPullRequestStates;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The centralized client for all Bitbucket Cloud interactions initiated by the Melnevo server.
 */
public class BitbucketCloudClient {

	/**
	 * To connect with Bitbucket Cloud using git commands, the token and refresh tokens are not used directly, but
	 * the user needs to put some dummy text instead of the username. This is this dummy text.
	 */
	public static final String GIT_USERNAME = "x-token-auth";

	/**
	 * The base URL of the bitbucket cloud API
	 */
	public static final String API_URL = "https://api.bitbucket.org";

	/**
	 * The base url without any repository-related url modifiers.
	 */
	private final String apiUrl;

	/**
	 * The Bitbucket installation that is connected with this bitbucket client.
	 */
	private final BitbucketInstallation installation;

	/**
	 * The access token index from which the temporary access token for connecting with Bitbucket is retrieved.
	 */
	private final AccessTokenIndex accessTokenIndex;

	/**
	 * The bitbucket cloud API that is used for all calls.
	 */
	private final IBitbucketCloudApi bitbucketCloud;

	/**
	 * Initializes a new client using a given installation of bitbucket.
	 */
	public BitbucketCloudClient(BitbucketInstallation installation, AccessTokenIndex accessTokenIndex, Logger interactionLogger)
			throws ServiceCallException, StorageException {
		// Delegates with the public Bitbucket Cloud API base URL; the other constructor exists so
		// a different base URL can be given.
		this(API_URL, installation, accessTokenIndex, interactionLogger);
	}

	/**
	 * Initializes a new client using a given installation of bitbucket.
	 */
	public BitbucketCloudClient(String apiUrl, BitbucketInstallation installation, AccessTokenIndex accessTokenIndex, Logger interactionLogger)
			throws ServiceCallException, StorageException {
		this.apiUrl = StringUtils.ensureEndsWith(apiUrl, "/");
		this.installation = installation;
		this.accessTokenIndex = accessTokenIndex;
		// The Retrofit client gets the raw apiUrl, not the normalized field, and the token is
		// fetched once here, so this client keeps using that token for its whole lifetime and any
		// failure to obtain it aborts construction.
		bitbucketCloud = Retrofit.builder(apiUrl)
				.withBearerAuthentication(getInstallationToken())
				.withInteractionLogger(interactionLogger)
				.create(IBitbucketCloudApi.class);
	}

	/**
	 * Tries to get a new installation token for this client.
	 */
	public String getInstallationToken() throws ServiceCallException, StorageException {
		// Each call asks the utility for a token again; the constructor uses it only once, when
		// building the API client.
		return BitbucketCloudUtils.getInstallationToken(accessTokenIndex, installation);
	}

	/**
	 * Returns the information on the installation repository.
	 */
	public BitbucketCloudRepository getInstallationRepository(PlatformRepositoryIdentifier repositoryIdentifier)
			throws ServiceCallException {
		return bitbucketCloud.getInstallationRepository(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo());
	}

	/**
	 * Returns the pull requests that are open in the repo identified by the repo identifier.
	 */
	public List<BitbucketCloudPullRequest> getAllOpenPullRequests(
			PlatformRepositoryIdentifier repositoryIdentifier) throws ServiceCallException, JsonSerializationException {
		// The full first-page URL is built by hand because the pagination reader follows page URLs
		// rather than path parameters; owner and repo are inserted unescaped.
		String firstPageUrl = apiUrl + StringUtils.replaceFromMap("2.0/repositories/{workspace}/{reposlug}/pullrequests/",
				Map.of("{workspace}", repositoryIdentifier.getOwner(), "{reposlug}", repositoryIdentifier.getRepo()));
		// All pages are loaded before filtering, so closed pull requests are fetched too and only
		// those in state OPEN are returned; an empty list means no open ones.
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, bitbucketCloud::getPullRequestPaginationPage).stream()
				.filter(pr -> pr.getState() == BitbucketCloudPullRequestStates.OPEN).toList();
	}

	/**
	 * Returns information about the pull request with the given id.
	 */
	public BitbucketCloudPullRequest getPullRequest(PlatformRepositoryIdentifier repositoryIdentifier, long id)
			throws ServiceCallException {
		return bitbucketCloud.getPullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), id);
	}

	/**
	 * Returns information about the workspace.
	 */
	public BitbucketCloudWorkspace getWorkspace(String workspace) throws ServiceCallException {
		// The workspace name goes through the same URL-safe conversion used for full repository
		// names before it becomes a path segment.
		return bitbucketCloud.getWorkspace(BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspace));
	}

	/**
	 * Returns the url for the given pull request.
	 */
	public static String getPullRequestUrl(String repositoryFullName, long id) {
		// Builds the browser URL on bitbucket.org, independent of apiUrl, so a custom API base URL
		// does not change this link.
		return "https://bitbucket.org/"
				+ BitbucketCloudUtils.getUrlSafeFullRepositoryName(repositoryFullName) + "/pull-requests/"
				+ id;
	}

	/**
	 * Returns the full hash for a short commit hash.
	 */
	public String getFullCommitHash(PlatformRepositoryIdentifier repositoryIdentifier, String shortCommitHash)
			throws ServiceCallException {
		// Resolves the short hash through the commit endpoint and returns the hash reported there.
		return bitbucketCloud.getCommit(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(),
				shortCommitHash).getHash();
	}

	/**
	 * Posts the given commit status to the commit.
	 */
	public void postCommitStatus(PlatformRepositoryIdentifier repositoryIdentifier, String commit,
			CommitStatus status) throws ServiceCallException {
		bitbucketCloud.postCommitStatus(status, repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit);
	}

	/**
	 * Returns all repositories in the workspace with the given uuid.
	 */
	public List<BitbucketCloudRepository> getRepositoriesInWorkspace(String workspaceUuid) throws ServiceCallException, JsonSerializationException {
		// The workspace uuid is made URL-safe before insertion, unlike owner and repo in the
		// pull-request URLs.
		String firstPageUrl = apiUrl + StringUtils.replaceFromMap("2.0/repositories/{workspace}",
				Map.of("{workspace}", BitbucketCloudUtils.getUrlSafeFullRepositoryName(workspaceUuid)));
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, bitbucketCloud::getRepositoryPaginationPage);
	}

	/**
	 * Posts annotations to the report
	 */
	public void postReportAnnotations(PlatformRepositoryIdentifier repositoryIdentifier, String commit,
			String reportId, List<BitbucketCloudCommitReportAnnotation> annotations) throws ServiceCallException {
		bitbucketCloud.postReportAnnotations(reportId, repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit, annotations);
	}

	/**
	 * Creates or updates a report with the given id.
	 */
	public BitbucketCloudCommitReport putCommitReport(PlatformRepositoryIdentifier repositoryIdentifier, String commit, String reportId, BitbucketCloudCommitReport report) throws ServiceCallException {
		// Despite the name, this delegates to postCommitReport with a caller-chosen id, so reusing
		// an id targets the same report.
		return bitbucketCloud.postCommitReport(reportId, repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit, report);
	}

	/**
	 * Updates a pull request with the given id.
	 */
	public BitbucketCloudPullRequest putUpdatePullRequest(PlatformRepositoryIdentifier repositoryIdentifier, BitbucketCloudPullRequest pullRequest) throws ServiceCallException {
		// The pull request id in the path is taken from the object itself, so it must carry the id
		// of the pull request to change.
		return bitbucketCloud.putUpdatePullRequest(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequest.getId(), pullRequest);
	}

	/**
	 * Deletes the report with the given id on the commit in the repo.
	 */
	public void deleteReport(PlatformRepositoryIdentifier repositoryIdentifier, String commit, String reportId) throws ServiceCallException {
		bitbucketCloud.deleteReport(reportId, repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), commit);
	}

	/**
	 * Returns all pull request comments.
	 */
	public List<BitbucketCloudPullRequestComment> getAllPullRequestComments(
			PlatformRepositoryIdentifier repositoryIdentifier, String pullRequestId) throws ServiceCallException, JsonSerializationException {
		// The query "q=deleted=false" is appended after placeholder replacement so deleted
		// comments are excluded by the server.
		String firstPageUrl = apiUrl + StringUtils.replaceFromMap("2.0/repositories/{workspace}/{reposlug}/pullrequests/{pullRequestId}/comments",
				Map.of("{workspace}", repositoryIdentifier.getOwner(), "{reposlug}", repositoryIdentifier.getRepo(), "{pullRequestId}", pullRequestId)) + "?q=deleted=false";
		// Returns the paged results as a list.
		return BitbucketCloudPaginationReader.getAllObjects(firstPageUrl, bitbucketCloud::getPullRequestCommentPaginationPage).stream().toList();
	}

	/**
	 * Posts a comment to the pull-request.
	 */
	public void postPullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
			BitbucketCloudPullRequestComment comment) throws ServiceCallException {
		bitbucketCloud.postPullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, comment);
	}

	/**
	 * Deletes a comment from the pull-request.
	 */
	public void deletePullRequestComment(PlatformRepositoryIdentifier repositoryIdentifier, long pullRequestId,
			long commentId) throws ServiceCallException {
		bitbucketCloud.deletePullRequestComment(repositoryIdentifier.getOwner(), repositoryIdentifier.getRepo(), pullRequestId, commentId);
	}
}
