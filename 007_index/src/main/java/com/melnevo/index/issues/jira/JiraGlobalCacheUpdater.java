package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.concurrency.WrappedExecutorServiceProducer;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Handles threaded updating and cleanup of the Jira GlobalCacheIndex.
 */
public class JiraGlobalCacheUpdater {

	/**
	 * The thread count can be overridden with the system property com.melnevo.jira.threads and
	 * defaults to 2.
	 */
	private static final Integer NUMBER_OF_QUERY_THREADS = Integer.getInteger("com.melnevo.jira.threads", 2);
	private static final int THREAD_TIMEOUT_IN_MINUTES = 120;
	private static final Integer ISSUE_CHUNK_SIZE = 100;
	private static final Logger LOGGER = LogManager.getLogger();

	private final JiraConnectionConfiguration configuration;
	private final long pollingIntervalSeconds;
	private final JiraGlobalCacheIndex index;
	private final JiraClient jiraClient;
	private final int configurationId;

	/** Constructor. */
	public JiraGlobalCacheUpdater(JiraConnectionConfiguration configuration, long pollingIntervalSeconds,
								  JiraGlobalCacheIndex index) {
		this.configuration = configuration;
		this.pollingIntervalSeconds = pollingIntervalSeconds;
		this.index = index;
		this.jiraClient = new JiraClient(configuration.getUrl(), configuration.getUsername(),
				configuration.getPassword(), configuration.getCookies());
		this.configurationId = configuration.getConfigurationId();
	}

	/**
	 * Updates the cached data for all projects by retrieving data from the Jira
	 * API, unless the cached data is still current.
	 */
	public void updateCacheDataIfNeeded()
			throws StorageException, BugTrackerException, ServiceCallException {
		long lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(this.configurationId);

		if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
			return;
		}

		// The timestamp is checked first without the lock so that callers whose data is still
		// current never wait on it. It is checked again under the lock because another caller may
		// have finished an update while this one was waiting.
		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();
		try {
			// In case another thread updated the global data while we waited
			lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(this.configuration.getConfigurationId());

			if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
				return;
			}

			Instant currentTime = DateTimeUtils.now();
			// The start time is captured before the fetch and stored below as the new last update
			// timestamp. Issues changed while the fetch is running therefore fall on or after that
			// timestamp and are picked up again by the next run.
			performCacheUpdate(lastGlobalUpdateTimestamp);
			LOGGER.debug("Time needed for Jira cache update: {} ms",
					() -> Duration.between(currentTime, DateTimeUtils.now()).toMillis());

			// In order to ensure correct intervals between runs
			// (not taking the duration of prior runs into account)
			// we set the last index update timestamp to the time we started
			// updating instead of now.
			this.index.setLastUpdateTimestamp(this.configuration.getConfigurationId(), currentTime.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	/** Return true if the cached global data is present and current. */
	private boolean isGlobalDataUpToDate(long lastGlobalUpdateTimestamp) {
		// A timestamp of 0 means nothing has been stored for this configuration yet, so an update
		// is always needed.
		if (lastGlobalUpdateTimestamp == 0) {
			// 0 means there is no data in the DB yet
			// global update necessary
			return false;
		}

		// The data counts as current while less than one polling interval has passed since the
		// last update. The interval is given in seconds and is converted to milliseconds for the
		// comparison.
		long currentPollingIntervalMillis = Instant.now().toEpochMilli() - lastGlobalUpdateTimestamp;
		return currentPollingIntervalMillis < this.pollingIntervalSeconds * 1000;
	}

	private void performCacheUpdate(long lastScanTimestamp) throws BugTrackerException, StorageException, ServiceCallException {
		LOGGER.debug("Performing cache update for the last scan timestamp {}", lastScanTimestamp);
		PairList<String, String> retrievedIssues = retrieveIssues(lastScanTimestamp);
		this.index.updateIssueData(this.configuration.getConfigurationId(), retrievedIssues,
				Instant.now().toEpochMilli());
	}

	/** Performs an issue cache cleanup if it has not been performed today. */
	public void performCacheCleanupIfNeeded(Instant timestamp) throws StorageException, BugTrackerException, ServiceCallException {
		if (shouldSkipGlobalCacheCleanup(timestamp, this.configuration.getConfigurationId())) {
			return;
		}
		performGlobalCacheCleanup(timestamp);
	}

	private void performGlobalCacheCleanup(Instant timestamp)
			throws StorageException, BugTrackerException, ServiceCallException {
		int configurationId = this.configuration.getConfigurationId();
		Lock lock = this.index.obtainCacheUpdateLock();
		lock.lock();
		try {
			// The check is repeated under the lock because another caller may have completed the
			// cleanup while this one was waiting. The cleanup timestamp is written only after a
			// successful cleanup, so a failed run is retried on the next call.
			if (shouldSkipGlobalCacheCleanup(timestamp, configurationId)) {
				// Skip cache cleanup, because another thread has just performed a cache cleanup
				return;
			}
			performCacheCleanup();
			this.index.setLastCleanupTimestamp(configurationId, timestamp.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	private boolean shouldSkipGlobalCacheCleanup(Instant timestamp, int configurationId) throws StorageException {
		return !OnceEveryDayCleanupStrategy
				.shouldPerformCleanup(timestamp,
						Instant.ofEpochMilli(this.index.getLastCleanupTimestamp(configurationId)));
	}

	/**
	 * Performs an issue cache cleanup by removing all cached issues that have
	 * been removed from Jira.
	 */
	private void performCacheCleanup() throws StorageException, BugTrackerException, ServiceCallException {
		LOGGER.debug("Performing Cache Cleanup.");
		// Passing a timestamp of 0 fetches every issue, with no date filter. This is required here
		// because a deletion can only be detected by comparing against the complete set of issues
		// on the server.
		PairList<String, String> allJiraIssuesFromServer = retrieveAllIssues();
		LOGGER.debug("Fetched {} issues from the server", allJiraIssuesFromServer.size());
		List<String> issueIdsInIndex = this.index.getAllStoredIssueIds(this.configuration.getConfigurationId());

		// Step 1: Find out which issues were removed from Jira
		Set<String> deletedIssueKeys = CollectionUtils.differenceSet(issueIdsInIndex,
				allJiraIssuesFromServer.extractFirstList());
		LOGGER.debug("Found {} deleted issue keys.", deletedIssueKeys.size());
		if (!deletedIssueKeys.isEmpty()) {
			LOGGER.debug("Removing deleted issues.");
			this.index.removeIssues(this.configuration.getConfigurationId(), deletedIssueKeys);
		}
	}

	/**
	 * Retrieves all Jira issues that should be cached from the Jira server. The
	 * result is the JSON response from the Jira server, excluding some
	 * superfluous elements, split up by issue.
	 *
	 * @return Mapping from issue keys to their returned JSON data.
	 */
	private PairList<String, String> retrieveAllIssues() throws BugTrackerException, ServiceCallException {
		return this.retrieveIssues(0);
	}

	private PairList<String, String> retrieveIssues(long lastScanTimestamp)
			throws BugTrackerException, ServiceCallException {
		LOGGER.traceEntry("Retrieving issues for the last scan timestamp {}", lastScanTimestamp);
		Set<String> projects = this.getStillExistingProjects();
		// The early return only happens when projects were configured and none of them could be
		// found. With no projects configured the project clause is left out of the query entirely,
		// so the query covers every project visible to the user.
		if (projects.isEmpty() && !this.configuration.getProjects().isEmpty()) {
			LOGGER.warn("Could not locate any of the configured Jira projects. "
					+ "Please check access permissions of the Jira user and make sure that these projects are visible to the user.");
			return LOGGER.traceExit(PairList.emptyPairList());
		}

		LOGGER.debug("Performing cache update for the for the connector {} for the following projects: {}",
				this.configuration.getConfigurationId(), String.join(",", projects));

		int totalIssues = this.jiraClient
				.getTotalIssuesCount(createIssueQueryString(projects, lastScanTimestamp, this.configuration.getIssueTypes()));
		LOGGER.info("Issues to retrieve: " + totalIssues);
		if (totalIssues == 0) {
			LOGGER.info("Nothing to do");
			return PairList.emptyPairList();
		}

		PairList<String, String> allIssues = new PairList<>();
		ExecutorService executor = WrappedExecutorServiceProducer.newFixedThreadPool(NUMBER_OF_QUERY_THREADS);
		try {
			List<Future<String>> retrievedIssueFutures = this
					.createAndStartRetrieverCallables(executor, lastScanTimestamp, totalIssues, projects);
			// gather responses from parallel execution
			for (Future<String> future : retrievedIssueFutures) {
				String issueJsonString = future.get(THREAD_TIMEOUT_IN_MINUTES, TimeUnit.MINUTES);
				allIssues.addAll(splitJsonToIssues(issueJsonString));
			}

			LOGGER.debug("Fetched " + allIssues.size() + " issue strings in total.");
			return LOGGER.traceExit(allIssues);
		} catch (InterruptedException | ExecutionException | TimeoutException e) {
			throw new BugTrackerException("Error during issue retrieval", e);
		} finally {
			// shutdown() lets tasks that are still queued or running finish; it does not interrupt
			// them. It must run on every path so the pool's threads are released.
			executor.shutdown();
		}
	}

	/**
	 * Checks which projects configured in this bug tracker instance still
	 * exist.
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException, ServiceCallException {
		LOGGER.traceEntry("Checking which jira projects still exist.");
		Map<String, String> projectNamesByJiraKey = this.jiraClient.getProjectNamesByKey();
		if (projectNamesByJiraKey.isEmpty()) {
			LOGGER.debug("Did not receive any names of still existing jira projects.");
		}
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());

		// A configured entry counts as found if it matches either a project key or a project name
		// on the server. Only entries that match neither are reported as missing.
		HashSet<String> missingProjects = CollectionUtils.differenceSet(this.configuration.getProjects(),
				projectNames, projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present or accessible on the Jira server: "
					+ StringUtils.concat(missingProjects, ", "));
		}

		// The entries are returned exactly as they were configured, whether given as a key or as a
		// name. That form is what the project clause of the query uses.
		return LOGGER.traceExit("Still existing projects: {}", CollectionUtils
				.filterToSet(this.configuration.getProjects(),
						projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName)
								|| projectNames.contains(projectKeyOrName)));
	}

	/** Returns the (immutable) list of fields to request from Jira. */
	private UnmodifiableList<String> getFields() {
		// The list is the union of the configured custom field ids and the fields the parser
		// needs, so a field that appears in both is requested only once.
		return CollectionUtils.asUnmodifiable(CollectionUtils.unionSet(
				ExternalToolIssueCustomField.getIds(this.configuration.getResolvedCustomJiraFields()),
				JiraIssueParser.FIELDS).stream().toList());
	}

	@VisibleForTesting
	/* package */ static String createIssueQueryString(Set<String> projects, long lastScanTimestamp,
													   Collection<String> issueTypes) {
		StringBuilder jqlQuery = new StringBuilder();

		String projectQuery = projects.stream()
				.map(project -> "project = '" + escapeJqlString(project) + "'")
				.collect(Collectors.joining(" OR "));
		if (!StringUtils.isEmpty(projectQuery)) {
			jqlQuery.append('(').append(projectQuery).append(')');
		}

		if (issueTypes != null && !issueTypes.isEmpty()) {
			String issueTypeNameQuery = issueTypes.stream()
					.map(issueType -> "'" + escapeJqlString(issueType) + "'")
					.collect(Collectors.joining(","));
			appendAndIfNonEmpty(jqlQuery);
			jqlQuery.append("issueType in (").append(issueTypeNameQuery).append(")");
		}

		if (lastScanTimestamp > 0) {
			appendAndIfNonEmpty(jqlQuery);

			// Only the day is put into the query, with no time of day, so the filter "updated >=
			// <day>" also returns issues changed earlier on the day of the last scan. Re-fetching
			// those issues is harmless because updateIssueData receives every issue again keyed by
			// its issue key. A timestamp of 0 skips this clause and so fetches all issues.
			String formattedDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(lastScanTimestamp));

			jqlQuery.append("updated >= ").append(formattedDate);
		}
		return jqlQuery.toString();
	}

	/** Escapes backslashes and single quotes for use inside a single-quoted JQL string. */
	private static String escapeJqlString(String value) {
		// Backslashes are escaped before quotes; the reverse order would double the backslash just
		// added in front of each quote. String.valueOf turns a null value into the text "null".
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	private static void appendAndIfNonEmpty(StringBuilder jqlQuery) {
		if (!jqlQuery.isEmpty()) {
			jqlQuery.append(" AND ");
		}
	}

	/**
	 * Creates and starts the callables for the ThreadPoolExecutor that
	 * retrieves the issues from the Jira API
	 */
	private List<Future<String>> createAndStartRetrieverCallables(ExecutorService executor, long lastScanTimestamp,
																  int totalIssues, Set<String> projects) {
		List<Future<String>> futures = new ArrayList<>();

		// The work is split into chunks of ISSUE_CHUNK_SIZE, where the last chunk may be shorter.
		// For example, 250 issues give the windows 0-100, 100-200 and 200-250, requested with
		// sizes 100, 100 and 50. The total is counted once before the chunks are fetched, so
		// issues added or removed in between can shift these windows.
		for (int start = 0; start < totalIssues; start += ISSUE_CHUNK_SIZE) {
			// The loop variable changes on every pass, so the lambda needs this effectively final
			// copy of it.
			int finalStartCopy = start;
			int end = Math.min(start + ISSUE_CHUNK_SIZE, totalIssues);
			futures.add(executor.submit(() -> retrieveIssues(projects, finalStartCopy, end, lastScanTimestamp)));
		}
		return futures;
	}

	private String retrieveIssues(Set<String> projects, int issueStartIndex, int issueEndIndex, long lastScanTimestamp) throws ServiceCallException {
		String issueQueryString = createIssueQueryString(projects, lastScanTimestamp,
				this.configuration.getIssueTypes());
		LOGGER.debug("Retrieving issues for query string {} with issue start index {} up to {}", issueQueryString, issueStartIndex, issueEndIndex);
		return this.jiraClient
				.getIssues(issueQueryString, issueStartIndex, issueEndIndex - issueStartIndex,
						"changelog,renderedFields",
						this.getFields());
	}

	/**
	 * Splits the JSON response from the issues endpoint into a separate JSON
	 * string per issue.
	 *
	 * @return Mapping from issue keys to issue JSON.
	 */
	@VisibleForTesting
	/* package */
	static PairList<String, String> splitJsonToIssues(String json) throws BugTrackerException {
		JsonNode jsonNode = JiraIssueParser.parseJson(json);
		ArrayNode issuesArray = (ArrayNode) jsonNode.get("issues");
		if (issuesArray == null) {
			LOGGER.warn("Encountered unexpected null value in {}: {}", "issues",
					StringUtils.truncateWithThreeDots(json, 50));
			return PairList.emptyPairList();
		}
		List<JsonNode> issuesJsonNodes = convertToJsonNodes(issuesArray);
		PairList<String, String> issueKeyToJson = new PairList<>();
		for (JsonNode issueNode : issuesJsonNodes) {
			JsonNode key = issueNode.get("key");
			// An issue without a key field is skipped, because the key is what it is stored under
			// in the index.
			if (key == null) {
				LOGGER.warn("Ignoring malformed Jira ticket JSON without key field: {}",
						StringUtils.truncateWithThreeDots(json, 50));
				continue;
			}
			String id = key.asText();
			issueKeyToJson.add(id, issueNode.toString());
		}
		LOGGER.debug("Found {} issues in issue JSON.", issueKeyToJson.size());
		return issueKeyToJson;
	}

	private static List<JsonNode> convertToJsonNodes(ArrayNode issuesArray) {
		List<JsonNode> issuesJsonNodes = new ArrayList<>();
		for (int i = 0; i < issuesArray.size(); i++) {
			JsonNode jiraIssue = issuesArray.get(i);
			// Array entries that are not JSON objects are logged and dropped, so only objects are
			// checked for a key.
			if (!jiraIssue.isObject()) {
				LOGGER.warn("Expected json object but found {}. Ignoring this issue.", jiraIssue);
			} else {
				issuesJsonNodes.add(jiraIssue);
			}
		}
		return issuesJsonNodes;
	}


}
