/*
 * Fetches Jira Cloud issues in two phases. First it pages through a JQL search that returns only
 * issue ids, sending a null token for the first page and then the token from each previous
 * response. Then it splits those ids into chunks of ISSUE_CHUNK_SIZE and bulk-fetches each chunk
 * as raw JSON inside a future on the supplied executor. Project names are paged the same way
 * through next-page links. The Retrofit proxy built in the constructor serves every request,
 * including the ones running concurrently on executor threads.
 */
package com.melnevo.index.issues.jira.client;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.HttpPaginationUtils;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.jira.model.JiraBulkFetchIssuesRequestBody;
import com.melnevo.index.issues.jira.model.JiraIssueIdSearchResponse;
import com.melnevo.index.issues.jira.model.JiraProject;
import com.melnevo.index.issues.jira.model.JiraProjectSearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Client used to query change requests from a Jira Cloud instance.
 */
public class JiraCloudClient extends JiraInstanceAwareClient {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Page size sent with every id and project search request; callers read it through
	 * getMaxResults rather than directly.
	 */
	private static final int MAX_RESULTS = 5_000;

	private final IJiraCloudApi jira;

	/**
	 * Creates a new client.
	 *
	 * @see JiraClient#JiraClient(String, String, String, List)
	 */
	public JiraCloudClient(String baseUrl, @Nullable String username, String password, List<String> cookies) {
		super(baseUrl, username, password, cookies);
		// The authentication mode is applied to the builder before the logger and cookies are
		// added, and the resulting proxy is kept for every later request.
		jira = configureAuthenticationMode(Retrofit.builder(baseUrl), username, password)
				.withInteractionLogger(LOGGER).withCookies(cookies).create(IJiraCloudApi.class);
	}

	@Override
	protected List<CompletableFuture<String>> createAndStartIssueRetrieverCallables(
			ExecutorService executor,
			Set<String> projects,
			long lastScanTimestamp,
			UnmodifiableList<String> fieldsToFetch,
			Set<String> issueTypes
	) throws ServiceCallException, CompletionException {
		// The whole id list is collected synchronously before any future exists, so a failing
		// search throws ServiceCallException from this method instead of from a future.
		String jqlQuery = createIssueQueryString(projects, lastScanTimestamp, issueTypes);
		List<String> allIssueIds = getAllIssueIds(jqlQuery);
		LOGGER.info("Issues to retrieve: {}", allIssueIds.size());
		// An empty list of futures lets the caller return at once without waiting on anything.
		if (allIssueIds.isEmpty()) {
			return new ArrayList<>();
		}

		// For example, 250 ids with a chunk size of 100 give batches of 100, 100 and 50, and each
		// batch becomes one future.
		List<List<String>> issueIdBatches = splitIntoBatches(allIssueIds);
		return CollectionUtils.map(issueIdBatches,
				batch -> CompletableFuture.supplyAsync(() -> {
					try {
						return retrieveIssues(batch, fieldsToFetch);
					} catch (ServiceCallException e) {
						// The supplier cannot throw a checked exception, so the failure is wrapped
						// and resurfaces when the caller gets the future's result.
						throw new CompletionException(e);
					}
				}, executor));
	}

	/**
	 * Splits the given list of issues into batches of maximum {@link JiraInstanceAwareClient#ISSUE_CHUNK_SIZE} elements.
	 */
	private static List<List<String>> splitIntoBatches(List<String> allIssueIds) {
		if (CollectionUtils.isNullOrEmpty(allIssueIds)) {
			return new ArrayList<>();
		}
		// Lists.partition returns consecutive views of the given list, with only the last one
		// possibly shorter, so the id list must stay unchanged while the futures read their
		// batches.
		return Lists.partition(allIssueIds, ISSUE_CHUNK_SIZE);
	}

	/**
	 * Retrieves information corresponding to the given JIRA issue ids.
	 */
	private String retrieveIssues(List<String> issueIdsToRetrieve, UnmodifiableList<String> fieldsToFetch)
			throws ServiceCallException {
		LOGGER.debug("Bulk fetching issues: {}", String.join(", ", issueIdsToRetrieve));
		return bulkFetchIssues(issueIdsToRetrieve, fieldsToFetch);
	}

	@Override
	public Map<String, String> getProjectNamesByKey() throws ServiceCallException {
		List<JiraProject> allProjects = HttpPaginationUtils.executeGetWithNextParameterPagination(
				() -> jira.searchProjects(getMaxResults()),
				jira::searchProjectsFromNextPage,
				JiraProjectSearchResponse::getNextPage,
				JiraProjectSearchResponse::getProjects
		);
		// Collectors.toMap throws if two projects share a key, so a duplicate key across pages
		// fails the whole call.
		return allProjects.stream().collect(Collectors.toMap(JiraProject::key, JiraProject::name));
	}

	private String bulkFetchIssues(List<String> issueIdsOrKeys, List<String> fieldsToFetch)
			throws ServiceCallException {
		JiraBulkFetchIssuesRequestBody bulkFetchIssuesRequest = new JiraBulkFetchIssuesRequestBody(issueIdsOrKeys,
				FIELDS_TO_EXPAND,
				fieldsToFetch
		);
		// The response body is closed by try-with-resources, a missing body becomes the shared
		// empty-response exception, and a read failure is wrapped as ServiceCallException.
		try (ResponseBody responseBody = Retrofit.executeServiceCall(jira.bulkFetchIssues(bulkFetchIssuesRequest)) //
				.orElseThrow(JiraClient::createEmptyResponseException)) {
			return responseBody.string();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	/**
	 * Fetches the ids of all issues matching the given JQL query, following the pagination tokens until all pages
	 * are retrieved.
	 */
	public List<String> getAllIssueIds(String jqlQuery)
			throws ServiceCallException {
		// The first page is requested with a null token, and each later page reuses the same query
		// and page size with the token returned by the previous response.
		return HttpPaginationUtils.executeGetWithNextParameterPagination(
				() -> jira.searchIssueIds(jqlQuery, getMaxResults(), null),
				token -> jira.searchIssueIds(jqlQuery, getMaxResults(), token),
				JiraIssueIdSearchResponse::getNextPageToken,
				JiraIssueIdSearchResponse::getIssueIds
		);
	}

	@VisibleForTesting
	public int getMaxResults() {
		return MAX_RESULTS;
	}


}
