package com.melnevo.index.repository.git.github.services;

import com.google.gson.reflect.TypeToken;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.index.merge_request.MergeRequestUtils;
import com.melnevo.index.repository.git.github.data.CheckRun;
import com.melnevo.index.repository.git.github.data.CheckRuns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.RepositoryId;
import org.eclipse.egit.github.core.client.GitHubRequest;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.GitHubService;

/**
 * {@link GitHubService} implementation for the checks api. It creates,
 * updates and fetches check runs of commits.
 */
public class GitHubCheckRunService extends GitHubService {

	private static final String SEGMENT_CHECK_RUNS = "/check-runs";
	private final ExtendedGitHubClient extendedClient;
	private final Logger logger;

    /**
     * Constructor
     *
     * @param client The Github client
     */
    public GitHubCheckRunService(ExtendedGitHubClient client) {
        this(client, LogManager.getLogger());
    }

    /**
     * Constructor
     *
     * @param client The Github client
     * @param logger logger
     */
    public GitHubCheckRunService(ExtendedGitHubClient client, Logger logger) {
        super(client);
		this.extendedClient = client;
		this.logger = logger;
    }

	/**
	 * Closes a check run. A check run can be closed if it hasn't been closed yet
	 * @param checkRun Check Run that should be closed
	 * @param repositoryId RepositoryId
	 * @param reason reason shown in the summary of the skipped check run
	 * @return true if the check run was either closed successfully or if it was already closed
	 * @throws ServiceCallException in case of a failed service call while updating the check run
	 */
	public boolean closeCheckRun(CheckRun checkRun, RepositoryId repositoryId, String reason) throws ServiceCallException {
		// A completed run is treated as already closed, so no request is sent and the call counts
		// as a success.
		if (checkRun.status() == CheckRun.Status.COMPLETED) {
			return true;
		}

		try {
			logger.info("Setting check run '{}' at revision '{}' to 'skipped'.", checkRun.id(), checkRun.headSha());
			// The skipped conclusion and summary are layered onto a copy built from the existing
			// run, so the remaining fields are sent back unchanged.
			updateCheckRun(repositoryId, checkRun.id(),
					CheckRun.builder(checkRun).withSkippedOutputSummary(reason).withConclusion(CheckRun.Conclusion.SKIPPED).build());
			return true;
		} catch (IOException e) {
			logger.atError().withThrowable(e).log("Failed to close outdated check run '{}'.", checkRun.id());
			return false;
		}
	}


	/**
	 * Creates a check run on Github using the Check Run API
	 *
	 * @param repository repository
	 * @param checkRun   check run to be created
	 * @return id of the created check run that was returned from Github
	 * @throws IOException in case of error in creation
	 */
	public Long createCheckRun(IRepositoryIdProvider repository, CheckRun checkRun) throws IOException {
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(getId(repository));
		uri.append(SEGMENT_CHECK_RUNS);

		GitHubRequest request = createRequest();
		request.setUri(uri);
		// The checks media type is set on the shared client, so it stays in effect for requests
		// made later through the same client.
		extendedClient.setHeaderAccept(ExtendedGitHubClient.CHECKS_API_MEDIA_TYPE);
		CheckRun createdCheckRun = client.post(uri.toString(), checkRun, CheckRun.class);

		// Returns a boxed Long taken from the response body, for example 4242 for a created run.
		return createdCheckRun.id();
	}

	/**
	 * Update a check run
	 *
	 * @param repository The repository provider
	 * @param checkRunId The check run id
	 * @param checkRun The check run object
	 * @throws ServiceCallException in case of service call error
	 * @throws IOException          If a stream cannot be obtained for the patch data
	 */
	public void updateCheckRun(IRepositoryIdProvider repository, Long checkRunId, CheckRun checkRun) throws IOException, ServiceCallException {
		// Example: repository "o/r" with id 7 gives "/repos/o/r/check-runs/7".
		String path = "/repos/" + getId(repository) + SEGMENT_CHECK_RUNS + '/' + checkRunId;
		String uri = extendedClient.createUri(path);
		MergeRequestUtils.performServiceCallWithLogging("update patch: " + checkRun.toString(), uri,
				checkRun.headSha(), (RunnableWithException<Exception>) () -> extendedClient.patch(uri, checkRun));
	}

	/**
	 * Get the check runs for a given commit hash
	 *
	 * @param repository repository
	 * @param commitHash the commit sha
	 * @param params     optional request parameters
	 * @return list of check runs
	 * @throws IOException in case there is an error in the calls
	 */
	public List<CheckRun> getCheckRuns(IRepositoryIdProvider repository, String commitHash,
									   @Nullable Map<String, String> params) throws IOException {
		List<CheckRun> result = new ArrayList<>();
		PagedRequest<CheckRuns> request = createCheckRunsRequest(repository, commitHash, params);
		// Fetches every page, 100 runs per page, before flattening, so memory grows with the total
		// number of runs on the commit.
		List<CheckRuns> pagedCheckRuns = getAll(createPageIterator(request));
		pagedCheckRuns.forEach(runs -> result.addAll(runs.getCheckRuns()));
		return result;
	}

	/**
	 * Tries to get the check run for a given id
	 *
	 * @param provider   repository
	 * @param checkRunId the check run id
	 * @return Optional CheckRun, which is empty if the request fails
	 */
	public Optional<CheckRun> getCheckRunById(IRepositoryIdProvider provider, long checkRunId) {
		String path = ConnectorUtils.concatenateNonEmptyWithSlash("repos", getId(provider),
				"check-runs", Long.toString(checkRunId));

		// concatenateNonEmptyWithSlash produces no leading slash, and the request path must start
		// with one.
		path = StringUtils.ensureStartsWith(path, "/");
		GitHubRequest request = createRequest().setUri(path).setResponseContentType("application/vnd.github+json")
				.setType(new TypeToken<CheckRun>() {
				}.getType());
		try {
			// A response with an empty body yields an empty Optional, just as a failed request
			// does.
			return Optional.ofNullable((CheckRun) client.get(request).getBody());
		} catch (IOException e) {
			logger.atWarn().withThrowable(e).log("Failed to fetch check run for id '{}'. This might happen when a user force pushed on a branch.", checkRunId);
			return Optional.empty();
		}
	}

	private PagedRequest<CheckRuns> createCheckRunsRequest(IRepositoryIdProvider repository, String ref,
														   @Nullable Map<String, String> params) {
		String id = getId(repository);
		StringBuilder uri = new StringBuilder("/repos");
		uri.append('/').append(id);
		uri.append("/commits").append("/").append(ref).append(SEGMENT_CHECK_RUNS);
		PagedRequest<CheckRuns> request = createPagedRequest(1, 100);
		request.setUri(uri);
		request.setType(new TypeToken<CheckRuns>() {
		}.getType());
		if (params != null) {
			// When present, these parameters replace the ones the paged request already holds,
			// instead of being added to them.
			request.setParams(params);
		}
		return request;
	}

}
