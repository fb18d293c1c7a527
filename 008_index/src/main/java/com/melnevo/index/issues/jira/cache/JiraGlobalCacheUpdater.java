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
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Updates the global cache from the {@link JiraClient}.
 */
public class JiraGlobalCacheUpdater {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Jira-specific configuration. */
	private final JiraConnectionConfiguration configuration;

	/** The time that needs to elapse between polls to Jira. */
	private final Duration pollingInterval;

	/** For reading and writing to the underlying index. */
	private final JiraGlobalCacheIndex index;

	/** Client for querying the Jira server. */
	private final JiraInstanceAwareClient jiraClient;

	/**
	 * Key for all per-connector data in the shared index (timestamps, stored issue ids, issue
	 * JSON); read once in the constructor.
	 */
	private final int configurationId;

	/**
	 * Updater used for updating general Jira data.
	 */
	public JiraGlobalCacheUpdater(JiraConnectionConfiguration configuration, Duration pollingInterval,
								  JiraGlobalCacheIndex index) throws BugTrackerException {
		// The interval may be Duration.ZERO, in which case any earlier update counts as expired
		// and every call that reaches the lock performs an update.
		this.configuration = configuration;
		this.pollingInterval = pollingInterval;
		this.index = index;

		JiraClient jiraCommonClient = new JiraClient(
				configuration.getUrl(),
				configuration.getUsername(),
				configuration.getPassword(),
				configuration.getCookies()
		);

		this.jiraClient = jiraCommonClient.toInstanceAwareClient(
				getJiraInstanceType(configuration, jiraCommonClient)
		);
		this.configurationId = configuration.getConfigurationId();
	}

	/**
	 * A configured instance type takes precedence; only when it is null is the server asked, which
	 * costs a network call during construction.
	 */
	private static EJiraInstanceType getJiraInstanceType(JiraConnectionConfiguration configuration, JiraClient jiraCommonClient) throws BugTrackerException {
		EJiraInstanceType configuredJiraInstanceType = configuration.getJiraInstanceType();
		if (configuredJiraInstanceType != null) {
			return configuredJiraInstanceType;
		}

		try {
			return jiraCommonClient.getInstanceType();
		} catch (ServiceCallException e) {
			// Only the message is carried over, so the cause's stack trace is not kept in the
			// thrown exception.
			throw new BugTrackerException(e.getMessage());
		}
	}

	/**
	 * Determines whether a global cache update is necessary and if so, prepares the data in the cache that is needed
	 * for all importers that needed.
	 */
	public void updateCacheDataIfNeeded() throws StorageException, BugTrackerException, ServiceCallException {
		// Unlocked fast path: most importers find fresh data here and never contend for the shared
		// lock.
		long lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configurationId);
		if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
			// If another importer already updated the data in the meantime then there is no need to wait
			// for the lock
			return;
		}

		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();
		try {
			// Since we had to wait for the lock, the data may have been updated in the meantime
			// by a concurrently running importer, so we need to check again
			lastGlobalUpdateTimestamp = index.getLastUpdateTimestamp(configuration.getConfigurationId());
			if (isGlobalDataUpToDate(lastGlobalUpdateTimestamp)) {
				return;
			}

			// Taken before the fetch so the stored timestamp is the start of the update; changes
			// made on the server during the fetch fall after it and are picked up by the next
			// incremental run.
			Instant currentTime = DateTimeUtils.now();

			performCacheUpdate(lastGlobalUpdateTimestamp);

			LOGGER.debug("Time needed for Jira cache update: {} ms",
					() -> Duration.between(currentTime, DateTimeUtils.now()).toMillis());

			// Written only after performCacheUpdate returns; if the update throws, the old
			// timestamp stays and the next call retries from the same point.
			index.setLastUpdateTimestamp(configuration.getConfigurationId(), currentTime.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns whether the timestamp of the global cache data is up-to-date based on the given lastGlobalUpdateTimestamp
	 * and the last global cache update time thresholds.
	 */
	private boolean isGlobalDataUpToDate(long lastGlobalUpdateTimestamp) {
		// A timestamp of 0 means the update job has not been run yet for the current connector configuration
		if (lastGlobalUpdateTimestamp == 0L) {
			// Zero also makes performCacheUpdate fetch everything, because retrieveIssues treats 0
			// as "no lower bound" (see retrieveAllIssues).
			return false;
		} else {
			// Fresh while fewer than pollingInterval have passed since the last update, e.g. a 5
			// min interval with the last update 3 min ago gives true.
			return !DurationUtils.hasElapsed(pollingInterval, lastGlobalUpdateTimestamp);
		}
	}

	/** Performs a global cache update handling incremental imports. */
	private void performCacheUpdate(long lastScanTimestamp) throws BugTrackerException, StorageException,
			ServiceCallException {
		LOGGER.debug("Performing cache update for the last scan timestamp {}", lastScanTimestamp);
		PairList<String, String> retrievedIssues = retrieveIssues(lastScanTimestamp);

		// This wall-clock time is what getIssueIdsChangedSince compares against, not the update
		// start stored in updateCacheDataIfNeeded.
		index.updateIssueData(configuration.getConfigurationId(), retrievedIssues, Instant.now().toEpochMilli());
	}

	/**
	 * Determines whether a global cache cleanup job needs to be done, which is needed for all Jira importers.
	 */
	public void performCacheCleanupIfNeeded(Instant timestamp) throws StorageException, BugTrackerException,
			ServiceCallException {
		// Unlocked pre-check so importers that find the cleanup already done today skip the lock
		// entirely.
		if (shouldSkipGlobalCacheCleanup(timestamp, configuration.getConfigurationId())) {
			return;
		}
		performGlobalCacheCleanup(timestamp);
	}

	/**
	 * Performs a cache cleanup if it wasn't already performed in the meantime for this Jira connector configuration.
	 */
	private void performGlobalCacheCleanup(Instant timestamp) throws StorageException, BugTrackerException,
			ServiceCallException {
		int configurationId = configuration.getConfigurationId();

		// We need to get a lock here to ensure that during the check if global work items need to be indexed,
		// another analysis does not set the timestamp. Otherwise that analysis would require a cache cleanup job
		// to be executed too which would lead to useless work of updating the deleted work items in the index
		Lock lock = index.obtainCacheUpdateLock();
		lock.lock();
		try {
			// Since we had to wait for the lock, the data may have been updated in the meantime,
			// so we need to check again
			if (shouldSkipGlobalCacheCleanup(timestamp, configurationId)) {
				return;
			}

			performCacheCleanup();

			// Stored only after a successful cleanup, so a failed cleanup is attempted again by
			// the next import.
			index.setLastCleanupTimestamp(configurationId, timestamp.toEpochMilli());
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns whether the cleanup job needs to be skipped based on the given start time for this import.
	 */
	private boolean shouldSkipGlobalCacheCleanup(Instant timestamp, int configurationId) throws
			StorageException {
		return !OnceEveryDayCleanupStrategy.shouldPerformCleanup(
				timestamp,
				Instant.ofEpochMilli(index.getLastCleanupTimestamp(configurationId))
		);
	}

	/** Compares the cache work items with the ones from the server to remove the deleted ones. */
	private void performCacheCleanup() throws StorageException, BugTrackerException, ServiceCallException {
		LOGGER.debug("Performing Cache Cleanup.");

		// A full fetch, not incremental: every id missing from this list is treated as deleted, so
		// a partial result would remove live issues from the cache.
		PairList<String, String> allJiraIssuesFromServer = retrieveAllIssues();
		LOGGER.debug("Fetched {} issues from the server", allJiraIssuesFromServer.size());

		List<String> issueIdsInIndex = index.getAllStoredIssueIds(configuration.getConfigurationId());

		// Index ids that the server did not return; an empty server list (e.g. no configured
		// project found) marks every stored issue as deleted.
		Set<String> deletedIssueKeys = CollectionUtils.differenceSet(
				issueIdsInIndex,
				allJiraIssuesFromServer.getFirstList()
		);

		LOGGER.debug("Found {} deleted issue keys.", deletedIssueKeys.size());

		if (!deletedIssueKeys.isEmpty()) {
			LOGGER.debug("Removing deleted issues.");
			index.removeIssues(configuration.getConfigurationId(), deletedIssueKeys);
		}
	}

	/** Retrieves all defect ids and their project keys from the individual projects. */
	private PairList<String, String> retrieveAllIssues() throws BugTrackerException, ServiceCallException {
		return retrieveIssues(0L);
	}

	/** Retrieves the issue ids since the given lastScanTimestamp and their project keys from the individual projects. */
	private PairList<String, String> retrieveIssues(long lastScanTimestamp) throws BugTrackerException,
			ServiceCallException {
		LOGGER.traceEntry("Retrieving issues for the last scan timestamp {}", lastScanTimestamp);

		// Configured projects that vanished are dropped here so the fetch does not fail on unknown
		// projects.
		Set<String> projects = getStillExistingProjects();

		// With projects configured but none visible, nothing is fetched. With no projects
		// configured the empty set is passed through to fetchIssues.
		if (projects.isEmpty() && !configuration.getProjects().isEmpty()) {
			LOGGER.warn("Could not locate any of the configured Jira projects. " +
					"Please check access permissions of the Jira user and make sure that these projects are visible " +
					"to the user.");
			return LOGGER.traceExit(PairList.emptyPairList());
		}
		LOGGER.debug(
				"Performing cache update for the for the connector {} for the following projects: {}",
				configuration.getConfigurationId(),
				String.join(",", projects)
		);
		// Union of the parser's fields and the resolved custom field ids; the set removes
		// duplicates before it becomes a list.
		UnmodifiableList<String> fields = CollectionUtils.asUnmodifiable(CollectionUtils.unionSet(
				ExternalToolIssueCustomField.getIds(
						configuration.getResolvedCustomJiraFields()
				),
				JiraIssueParser.FIELDS
		).stream().toList());

		return jiraClient.fetchIssues(projects, lastScanTimestamp, fields, configuration.getIssueTypes());
	}

	/**
	 * Returns the projects of the Jira server still accessible by the credentials used in this bug tracker instance.
	 */
	private Set<String> getStillExistingProjects() throws BugTrackerException, ServiceCallException {
		LOGGER.traceEntry("Checking which jira projects still exist.");

		Map<String, String> projectNamesByJiraKey = jiraClient.getProjectNamesByKey();
		if (projectNamesByJiraKey.isEmpty()) {
			LOGGER.debug("Did not receive any names of still existing jira projects.");
		}
		Set<String> projectNames = new HashSet<>(projectNamesByJiraKey.values());
		// Configured entries that match neither a project name nor a key are reported as missing;
		// entries may be given as either.
		HashSet<String> missingProjects = CollectionUtils.differenceSet(configuration.getProjects(), projectNames,
				projectNamesByJiraKey.keySet());

		if (!missingProjects.isEmpty()) {
			LOGGER.warn(() -> "Some Jira projects are no longer present or accessible on the Jira server: "
					+ StringUtils.concat(missingProjects, ", "));
		}

		// Keeps the configured spelling (key or name), which is what is passed on to fetchIssues.
		return LOGGER.traceExit("Still existing projects: {}", CollectionUtils.filterToSet(configuration.getProjects(),
				projectKeyOrName -> projectNamesByJiraKey.containsKey(projectKeyOrName) || projectNames.contains(projectKeyOrName)));
	}

}
