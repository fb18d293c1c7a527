package com.melnevo.index.repository.git.bitbucket.cloud.client;

import static com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier.fromRepositoryName;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudWorkspace;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequest;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.pullrequest.BitbucketCloudPullRequestComment;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReport;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.report.BitbucketCloudCommitReportAnnotation;
import com.melnevo.index.repository.git.bitbucket.server.model.commit_status.CommitStatus;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.SupplierWithException;

/**
 * Helper class simplifying the usage of {@link BitbucketCloudClient} during the analysis.
 */
public class BitbucketCloudClientHelper {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Id of the report the Melnevo server posts
	 */
	public static final String REPORT_ID = "melnevo-insights";

	/**
	 * Filled by the analysis framework through the annotation when the default constructor is
	 * used; expected as "owner/repo".
	 */
	@StepParameter("repository-name")
	private String repositoryName;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private BitbucketCloudInstallationIndex installationIndex;

	/**
	 * Needs write access because obtaining an installation token goes through this index.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	private AccessTokenIndex accessTokenIndex;

	/**
	 * The url that should be given to the {@link BitbucketCloudClient}. Use null to let the client use the default
	 * url.
	 */
	private String apiUrl = null;

	/**
	 * Lazy-initializer for the bitbucket client to delay its initialization until the first call.
	 */
	private final SupplierWithException<BitbucketCloudClient, ServiceCallException> bitbucketClient =
			SupplierWithException.memoize(() -> {
				// Memoized, so the installation lookup, token fetch and client construction run on
				// the first get() only; the fields must be set before then, and later changes to
				// apiUrl have no effect.
				try {
					BitbucketInstallation installation = getBitbucketInstallation();
					if (apiUrl != null) {
						return new BitbucketCloudClient(apiUrl, installation, accessTokenIndex, LOGGER);
					}
					return new BitbucketCloudClient(installation, accessTokenIndex, LOGGER);
				} catch (StorageException e) {
					// Storage failures, including a missing installation, are wrapped so callers
					// only deal with ServiceCallException.
					throw new ServiceCallException(e);
				}
			});

	/**
	 * Default constructor, the fields are filled via the parameter annotations.
	 */
	public BitbucketCloudClientHelper() {
		// Default constructor, the fields are filled via the parameter annotations
	}

	public BitbucketCloudClientHelper(String repositoryName, BitbucketCloudInstallationIndex installationIndex,
			AccessTokenIndex accessTokenIndex) {
		this.repositoryName = repositoryName;
		this.installationIndex = installationIndex;
		this.accessTokenIndex = accessTokenIndex;
	}

	/**
	 * Initializes the client with an apiUrl.
	 */
	public BitbucketCloudClientHelper(String apiUrl, String repositoryName,
			BitbucketCloudInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex) {
		this(repositoryName, installationIndex, accessTokenIndex);
		// Set after delegation but before any get(), so the lazy client still sees it.
		this.apiUrl = apiUrl;
	}

	/**
	 * Retrieves the pull request with the given id.
	 */
	public BitbucketCloudPullRequest getPullRequest(long pullRequestId) throws ServiceCallException {
		return bitbucketClient.get().getPullRequest(fromRepositoryName(repositoryName), pullRequestId);
	}

	/**
	 * See {@link BitbucketCloudClient#getPullRequestUrl(String, long)}
	 */
	public String getPullRequestUrl(long pullRequestId) {
		return BitbucketCloudClient.getPullRequestUrl(repositoryName, pullRequestId);
	}

	/**
	 * Returns all open pull requests.
	 */
	public List<BitbucketCloudPullRequest> getAllPullRequests() throws ServiceCallException, StorageException,
			JsonSerializationException {
		return bitbucketClient.get().getAllOpenPullRequests(fromRepositoryName(repositoryName));
	}

	/**
	 * Returns the full commit hash for a commit based on the shortened hash.
	 */
	public String getFullCommitHash(String shortenedHash) throws ServiceCallException {
		return bitbucketClient.get().getFullCommitHash(fromRepositoryName(repositoryName), shortenedHash);
	}

	/**
	 * Tries to get the authentication information for the current repository.
	 */
	private BitbucketInstallation getBitbucketInstallation() throws StorageException {
		// Only the part before the first slash is used to find the installation; a name without a
		// slash uses the whole name.
		String[] parts = repositoryName.split("/");
		return installationIndex.getBitbucketInstallationForTeamOrUsername(parts[0]).orElseThrow(() -> new StorageException(
				"No bitbucket installation found for repository: " + repositoryName));
	}

	/**
	 * Posts a new commit status to the commit
	 */
	public void postNewCommitStatus(CommitStatus status, String commit) throws ServiceCallException {
		bitbucketClient.get().postCommitStatus(fromRepositoryName(repositoryName), commit, status);
	}

	/**
	 * Posts annotations to the {@value REPORT_ID} report on the commit.
	 */
	public void postAnnotations(String commit, List<BitbucketCloudCommitReportAnnotation> annotations) throws ServiceCallException {
		// Annotations are sent in chunks of at most 100, e.g. 250 annotations become three calls
		// of 100, 100 and 50; an empty list makes no call. A failing chunk stops the loop, leaving
		// earlier chunks posted.
		int maxAnnotationsPerBulkOperation = 100;
		List<List<BitbucketCloudCommitReportAnnotation>> partitions = Lists.partition(annotations, maxAnnotationsPerBulkOperation);
		for (List<BitbucketCloudCommitReportAnnotation> partition : partitions) {
			bitbucketClient.get().postReportAnnotations(fromRepositoryName(repositoryName), commit, REPORT_ID, partition);
		}
	}

	public String getRepositoryName() {
		return repositoryName;
	}

	/**
	 * Creates or updates the {@value REPORT_ID} report on the given commit.
	 */
	public BitbucketCloudCommitReport postCommitReport(String sourceHead, BitbucketCloudCommitReport report) throws ServiceCallException {
		// Always uses REPORT_ID, so each call replaces the report this server posted on that
		// commit.
		return bitbucketClient.get().putCommitReport(fromRepositoryName(repositoryName), sourceHead, REPORT_ID, report);
	}

	/**
	 * Updates the given pull request.
	 */
	public BitbucketCloudPullRequest putUpdatePullRequest(BitbucketCloudPullRequest pullRequest) throws ServiceCallException {
		return bitbucketClient.get().putUpdatePullRequest(fromRepositoryName(repositoryName), pullRequest);
	}

	/**
	 * Returns information about the workspace of the repository.
	 */
	public BitbucketCloudWorkspace getWorkspace(BitbucketCloudRepository repository) throws ServiceCallException {
		// Takes the segment before the first slash of the repository full name as the workspace.
		String[] parts = repository.getFullName().split("/");
		return bitbucketClient.get().getWorkspace(parts[0]);
	}

	/**
	 * Deletes the report with the given id on the commit.
	 */
	public void deleteReport(String commit) throws ServiceCallException {
		bitbucketClient.get().deleteReport(fromRepositoryName(repositoryName), commit, REPORT_ID);
	}

	/**
	 * Returns all comments of the pull-request.
	 */
	public List<BitbucketCloudPullRequestComment> getAllPullRequestComments(long pullRequestId) throws ServiceCallException, JsonSerializationException {
		// The numeric id is turned into text because the client inserts it into a URL template.
		return bitbucketClient.get().getAllPullRequestComments(fromRepositoryName(repositoryName), String.valueOf(pullRequestId));
	}

	/**
	 * Posts a comment to the pull-request.
	 */
	public void postPullRequestComment(long pullRequestId, String commentContent) throws ServiceCallException {
		bitbucketClient.get().postPullRequestComment(fromRepositoryName(repositoryName), pullRequestId, new BitbucketCloudPullRequestComment(commentContent));
	}

	/**
	 * Deletes a comment from the pull-request.
	 */
	public void deletePullRequestComment(long pullRequestId, long commentId) throws ServiceCallException {
		bitbucketClient.get().deletePullRequestComment(fromRepositoryName(repositoryName), pullRequestId, commentId);
	}
}
