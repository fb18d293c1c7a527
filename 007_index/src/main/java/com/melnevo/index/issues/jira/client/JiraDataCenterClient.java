/*
 * Fetches Jira Data Center issues with offset paging. A first search that asks for zero results is
 * used only to read the total match count. That count is then cut into start/end ranges of
 * ISSUE_CHUNK_SIZE, and each range is fetched as raw JSON by its own future on the supplied
 * executor. Every range request rebuilds the JQL query from the same arguments and passes an
 * offset and a page length. Project names come from a single unpaged call. The Retrofit proxy
 * built in the constructor serves all requests, including the concurrent ones.
 */
package com.melnevo.index.issues.jira.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.model.JiraProject;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

/**
 * Client used to query change requests from a Jira Data Center instance.
 */
public class JiraDataCenterClient extends JiraInstanceAwareClient {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Name of the field in the search response JSON that holds the number of issues matching the
	 * query.
	 */
	private static final String TOTAL_ISSUES_KEY = "total";

	private final IJiraDataCenterApi jira;

	/**
	 * Creates a new client.
	 *
	 * @see JiraClient#JiraClient(String, String, String, List)
	 */
	public JiraDataCenterClient(
			String baseUrl,
			@Nullable String username,
			String password,
			List<String> cookies
	) {
		super(baseUrl, username, password, cookies);
		// The authentication mode is applied to the builder before the logger and cookies are
		// added, and the resulting proxy is kept for every later request.
		jira = configureAuthenticationMode(Retrofit.builder(baseUrl), username, password)
				.withInteractionLogger(LOGGER).withCookies(cookies).create(IJiraDataCenterApi.class);
	}

	@Override
	protected List<CompletableFuture<String>> createAndStartIssueRetrieverCallables(
			ExecutorService executor,
			Set<String> projects,
			long lastScanTimestamp,
			UnmodifiableList<String> fieldsToFetch,
			Set<String> issueTypes
	) throws ServiceCallException, CompletionException {
		String jqlQuery = createIssueQueryString(projects, lastScanTimestamp, issueTypes);
		// The count is fetched synchronously, so a failure here throws from this method before any
		// future is started.
		int totalIssues = getTotalIssuesCount(jqlQuery);
		LOGGER.info("Issues to retrieve: {}", totalIssues);
		if (totalIssues == 0) {
			return new ArrayList<>();
		}

		List<CompletableFuture<String>> futures = new ArrayList<>();
		// For example, a total of 250 gives the ranges (0, 100), (100, 200) and (200, 250), and
		// each range becomes one future.
		PairList<Integer, Integer> issueBatches = getIssueBatchOffsetsToFetch(totalIssues);
		for (Pair<Integer, Integer> issueBatch : issueBatches) {
			// Each loop iteration has its own issueBatch variable, so every lambda captures its
			// own range rather than the last one.
			futures.add(CompletableFuture.supplyAsync(() -> {
				try {
					return retrieveIssues(projects, issueBatch.getFirst(), issueBatch.getSecond(),
							lastScanTimestamp, fieldsToFetch, issueTypes);
				} catch (ServiceCallException e) {
					// The supplier cannot throw a checked exception, so the failure is wrapped and
					// resurfaces when the caller gets the future's result.
					throw new CompletionException(e);
				}
			}, executor));
		}
		return futures;
	}

	/**
	 * Returns index pairs where each pair has a start and an end index of consecutive issues to fetch so that the
	 * whole range of the given number of total issues is covered.
	 * <p>
	 * package-private for testing
	 */
	@VisibleForTesting
	static PairList<Integer, Integer> getIssueBatchOffsetsToFetch(int totalIssues) {
		PairList<Integer, Integer> offsets = new PairList<>();
		// For a total of zero or less the loop body never runs and the list stays empty, and the
		// end is clipped so the last range never passes the total.
		for (int start = 0; start < totalIssues; start += ISSUE_CHUNK_SIZE) {
			int end = Math.min(start + ISSUE_CHUNK_SIZE, totalIssues);
			offsets.add(new Pair<>(start, end));
		}
		return offsets;
	}

	/**
	 * Retrieves information about the issues matching the given issue query string between the given start
	 * (inclusive) and end (exclusive) index.
	 */
	private String retrieveIssues(
			Set<String> projects,
			int issueStartIndex,
			int issueEndIndex,
			long lastScanTimestamp,
			UnmodifiableList<String> fieldsToFetch,
			Set<String> issueTypes
	) throws ServiceCallException {
		// Produces the same query string as the count request, because it is built from the same
		// projects, timestamp and issue types.
		String issueQueryString = createIssueQueryString(projects, lastScanTimestamp, issueTypes);

		LOGGER.debug("Retrieving issues for query string {} with issue start index {} up to {}", issueQueryString, issueStartIndex,
				issueEndIndex);
		// Turns the exclusive end into a page length; for example, the range (200, 250) becomes
		// startAt 200 with maxResults 50.
		return getIssues(issueQueryString, issueStartIndex, issueEndIndex - issueStartIndex, fieldsToFetch);
	}

	@Override
	public Map<String, String> getProjectNamesByKey() throws ServiceCallException {
		// A missing response body yields an empty list and therefore an empty map rather than an
		// error, while duplicate project keys make toMap throw.
		List<JiraProject> jiraProjects = Retrofit.executeServiceCall(jira.getProjects())
				.orElseGet(Collections::emptyList);
		return jiraProjects.stream().collect(Collectors.toMap(JiraProject::key, JiraProject::name));
	}

	public int getTotalIssuesCount(String jqlQuery) throws ServiceCallException {
		LOGGER.traceEntry("Retrieving the total number of issues for the query: '{}'", jqlQuery);
		// A maxResults of 0, a null expand value and an empty field list request only the search
		// metadata that carries the total.
		try (ResponseBody responseBody =  //
				Retrofit.executeServiceCall(jira.getIssues(jqlQuery, 0, 0, null, "")).orElseThrow(
						JiraClient::createEmptyResponseException)) {
			// traceExit logs the extracted total and returns it unchanged.
			return LOGGER.traceExit("Total number of issues: {}", extractTotalIssuesFromJson(responseBody.string()));
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

	private static int extractTotalIssuesFromJson(@Language("JSON") String json) throws ServiceCallException {
		JsonNode totalIssuesElement = parseJsonNode(json).get(TOTAL_ISSUES_KEY);
		// If the total field is absent, the first 50 characters of the JSON are added to the
		// exception message to help diagnosis.
		if (totalIssuesElement == null) {
			throw new ServiceCallException(
					"No information about totals found in returned json (truncated): " + StringUtils.truncateWithThreeDots(
							json, 50));
		}
		// Jackson's asInt returns 0 for a non-numeric node, which the caller treats as nothing to
		// fetch.
		return totalIssuesElement.asInt();
	}

	private static JsonNode parseJsonNode(@Language("JSON") String json) throws ServiceCallException {
		try {
			return JiraIssueParser.parseJson(json);
		} catch (BugTrackerException e) {
			// Parser failures are turned into ServiceCallException so callers only have to handle
			// one checked type.
			throw new ServiceCallException("Failed to parse issues JSON.", e);
		}
	}

	private String getIssues(String jql, int startAt, int maxResults, List<String> fieldsToFetch)
			throws ServiceCallException {
		// Expand values and requested fields are each joined with commas into a single query
		// parameter, and the body is closed after being read.
		try (ResponseBody responseBody = Retrofit.executeServiceCall(
						jira.getIssues(jql, startAt, maxResults, String.join(",", FIELDS_TO_EXPAND), String.join(",", fieldsToFetch))) //
				.orElseThrow(JiraClient::createEmptyResponseException)) {
			return responseBody.string();
		} catch (IOException e) {
			throw new ServiceCallException(e);
		}
	}

}
