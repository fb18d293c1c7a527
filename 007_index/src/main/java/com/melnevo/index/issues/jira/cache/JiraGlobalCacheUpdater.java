package com.melnevo.index.issues.jira.cache;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.jira.client.JiraInstanceAwareClient;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
import com.melnevo.index.issues.jira.synchronization.EJiraInstanceType;
import com.melnevo.index.issues.jira.synchronization.JiraConnectionConfiguration;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Class that handles the automatic update and cleanup of the global cache for Jira data. */
public class JiraGlobalCacheUpdater {

	private static final Logger LOGGER = LogManager.getLogger();
	private final JiraConnectionConfiguration configuration;
	private final long pollingIntervalSeconds;
	private final JiraGlobalCacheIndex index;
	private final JiraInstanceAwareClient jiraClient;
	private final int configurationId;

	public JiraGlobalCacheUpdater(JiraConnectionConfiguration configuration, long pollingIntervalSeconds,
								  JiraGlobalCacheIndex index) throws BugTrackerException {
		this.configuration = configuration;
		this.pollingIntervalSeconds = pollingIntervalSeconds;
		this.index = index;
		JiraClient jiraCommonClient = new JiraClient(configuration.getUrl(), configuration.getUsername(),
				configuration.getPassword(), configuration.getCookies());
		this.jiraClient = jiraCommonClient.toInstanceAwareClient(
				getJiraInstanceType(configuration, jiraCommonClient)
		);
		configurationId = configuration.getConfigurationId();
	}

	/**
	 * Returns the given {@link JiraConnectionConfiguration}'s {@link EJiraInstanceType} if set, otherwise retrieves
	 * it from {@link JiraClient}.
	 */
	private static EJiraInstanceType getJiraInstanceType(JiraConnectionConfiguration configuration,
														 JiraClient jiraCommonClient) throws BugTrackerException {
		EJiraInstanceType configuredJiraInstanceType = configuration.getJiraInstanceType();
		if (configuredJiraInstanceType != null) {
			return configuredJiraInstanceType;
		}

		try {
			return jiraCommonClient.getInstanceType();
		} catch (ServiceCallException e) {
			throw new BugTrackerException(e.getMessage());
		}
	}

	/**
	 * Updates the global cache data for Jira if it was last updated longer ago than the configured polling interval.
	 */
	public void updateCacheDataIfNeeded() throws StorageException, BugTrackerException, ServiceCallException {
		// Read without the lock so the common up-to-date case returns without contending; the read
		// is repeated under the lock because another thread may have updated meanwhile.
		long lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configurationId);
		if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
			return;
		}

		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();
		try {
			// Check again, maybe a different thread updated the index before we obtained the lock.
			lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configuration.getConfigurationId());
			if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
				return;
			}

			// Save timestamp before invoking the update to avoid missing any changes made to Jira while updating
			Instant currentTime = DateTimeUtils.now();
			performCacheUpdate(lastGlobalUpdateTimestamp);
			LOGGER.debug("Time needed for Jira cache update: {} ms",
					() -> Duration.between(currentTime, DateTimeUtils.now()).toMillis());
			// Only reached when the update succeeded: an exception from performCacheUpdate leaves
			// the old timestamp, so the next call retries the same range.
			index.setLastUpdateTimestamp(configuration.getConfigurationId(), currentTime.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	/** Returns if the global cache data for Jira is up to date. */
	private boolean isGlobalDataUpToDate(long lastGlobalUpdateTimestamp) {
		// A stored timestamp of 0 means no update has happened yet, so a full update is forced
		// regardless of the interval.
		if (lastGlobalUpdateTimestamp == 0) {
			return false;
		}
		long currentPollingIntervalMillis = Instant.now().toEpochMilli() - lastGlobalUpdateTimestamp;
		// Example: with a 300 second interval and a last update 200000 ms ago, 200000 < 300000
		// holds and the data counts as up to date.
		return currentPollingIntervalMillis < pollingIntervalSeconds * 1000L;
	}

	/** Updates the global cache index with new Jira data. */
	private void performCacheUpdate(long lastScanTimestamp)
			throws BugTrackerException, StorageException, ServiceCallException {
		LOGGER.debug("Performing cache update for the last scan timestamp {}", lastScanTimestamp);
		PairList<String, String> retrievedIssues = retrieveIssues(lastScanTimestamp);
		// The index stamp comes from a fresh Instant.now(), which is later than the timestamp
		// stored as the last update in updateCacheDataIfNeeded.
		index.updateIssueData(configuration.getConfigurationId(), retrievedIssues, Instant.now().toEpochMilli());
	}

	/**
	 * Cleans up data in the global cache index if the last cleanup was performed more than 24 hours ago.
	 * Removes index data for issues that no longer exist on the Jira server.
	 */
	public void performCacheCleanupIfNeeded(Instant timestamp)
			throws StorageException, BugTrackerException, ServiceCallException {
		if (shouldSkipGlobalCacheCleanup(timestamp, configuration.getConfigurationId())) {
			return;
		}
		performGlobalCacheCleanup(timestamp);
	}

	private void performGlobalCacheCleanup(Instant timestamp)
			throws StorageException, BugTrackerException, ServiceCallException {
		int configurationId = configuration.getConfigurationId();
		// Cleanup shares the update lock, so a cleanup and a delta update of the index never
		// interleave.
		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();

		try {
			// Check again, maybe a different thread performed the clean up before we obtained the lock.
			if (shouldSkipGlobalCacheCleanup(timestamp, configurationId)) {
				return;
			}

			performCacheCleanup();
			// Stored with the caller's timestamp, not the current time, so the daily check
			// compares like values on the next call.
			index.setLastCleanupTimestamp(configurationId, timestamp.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	private boolean shouldSkipGlobalCacheCleanup(Instant timestamp, int configurationId) throws StorageException {
		// A never-cleaned configuration yields 0 here, read as the epoch instant, which the daily
		// strategy treats as long past.
		return !OnceEveryDayCleanupStrategy.shouldPerformCleanup(timestamp,
				Instant.ofEpochMilli(index.getLastCleanupTimestamp(configurationId)));
	}

	private void performCacheCleanup()
			throws StorageException, BugTrackerException, ServiceCallException {
		LOGGER.debug("Performing Cache Cleanup.");

		// Fetch all Jira issue ids and remove data for issues that have been deleted.
		PairList<String, String> allJiraIssuesFromServer = retrieveAllIssues();
		LOGGER.debug("Fetched {} issues from the server", allJiraIssuesFromServer.size());
		List<String> issueIdsInIndex = index.getAllStoredIssueIds(configuration.getConfigurationId());
		Set<String> deletedIssueKeys =
				CollectionUtils.differenceSet(issueIdsInIndex, allJiraIssuesFromServer.getFirstList());
		LOGGER.debug("Found {} deleted issue keys.", deletedIssueKeys.size());

		if (!deletedIssueKeys.isEmpty()) {
			LOGGER.debug("Removing deleted issues.");
			index.removeIssues(configuration.getConfigurationId(), deletedIssueKeys);
		}
	}

	/** Invokes the Jira client to retrieve all Jira data for the projects used in the given connection. */
	private PairList<String, String> retrieveAllIssues() throws BugTrackerException, ServiceCallException {
		// A timestamp of 0 is the full-fetch sentinel, the same value isGlobalDataUpToDate treats
		// as never updated.
		return retrieveIssues(0L);
	}

	private PairList<String, String> retrieveIssues(long lastScanTimestamp)
			throws BugTrackerException, ServiceCallException {
		LOGGER.traceEntry("Retrieving issues for the last scan timestamp {}", lastScanTimestamp);
		Set<String> projects = getStillExistingProjects();
		// Returning empty here keeps cleanup from treating every stored issue as deleted when
		// configured projects are only invisible. With no projects configured the fetch still runs
		// with an empty set.
		if (projects.isEmpty() && !configuration.getProjects().isEmpty()) {
			LOGGER.warn(
					"Could not locate any of the configured Jira projects. Please check access permissions of the "
							+ "Jira user and make sure that these projects are visible to the user.");
			return LOGGER.traceExit(PairList.emptyPairList());
		}
		LOGGER.debug("Performing cache update for the for the connector {} for the following projects: {}",
				configuration.getConfigurationId(), String.join(",", projects));

		// Only retrieve the fields that we actually need
		UnmodifiableList<String> fields =
				CollectionUtils.asUnmodifiable(CollectionUtils.unionSet(
						ExternalToolIssueCustomField.getIds(configuration.getResolvedCustomJiraFields()),
						JiraIssueParser.FIELDS).stream().toList());

		// Both the requested custom fields and the fields the parser reads are sent, deduplicated
		// by the set union.
		return jiraClient.fetchIssues(projects, lastScanTimestamp, fields, configuration.getIssueTypes());
	}

	/**
	 * Gets all the projects that still exist and accept jqls with the keys or the names of those projects.
	 * Checks in projects in case projects in configuration has changed.
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException, ServiceCallException {
		LOGGER.traceEntry("Checking which jira projects still exist.");
		Map<String, String> projectNamesByJiraKey = jiraClient.getProjectNamesByKey();
		if (projectNamesByJiraKey.isEmpty()) {
			LOGGER.debug("Did not receive any names of still existing jira projects.");
		}

		// Configured entries may be project keys or project names, so both are checked when
		// deciding what still exists.
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());
		HashSet<String> missingProjects =
				CollectionUtils.differenceSet(configuration.getProjects(), projectNames, projectNamesByJiraKey.keySet());
		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() ->
					"Some Jira projects are no longer present or accessible on the Jira server: " + StringUtils.concat(
							missingProjects, ", "));
		}

		// Keeps the configured spelling (key or name) of each entry, so the result can be used
		// directly in queries.
		return LOGGER.traceExit("Still existing projects: {}",
				CollectionUtils.filterToSet(configuration.getProjects(),
						projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName)
								|| projectNames.contains(projectKeyOrName)));
	}
}
