package com.melnevo.index.issues.jira;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows for listing issues in Jira instances and creating Melnevo work items out of them (the type of which will be
 * {@code T}).
 *
 * Fills up the {@link JiraGlobalCacheIndex} and parses the changed issues from it via {@link JiraIssueParser}.
 */
public abstract class JiraSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Jira path for issues.
	 */
	private static final String ISSUE_PATH = "browse/";

	/**
	 * Allows passing cookies as an array
	 * {@code "cookies" : ["cookieString1", "cookieString2", ...]}
	 * .
	 */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	/**
	 * Optional issue types allowed.
	 **/
	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();

	/**
	 * {@link JiraGlobalCacheIndex} for obtaining raw issue data and synchronizing with the Jira server.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected JiraGlobalCacheIndex jiraGlobalCacheIndex;

	protected JiraConnectionConfiguration configuration;

	@Override
	protected void init() throws BugTrackerException {
		JiraConnectionConfiguration configuration = new JiraConnectionConfiguration(getUrl(), getUsername(), getPassword(),
				this.cookieStringList, this.projects, this.issueTypes.extractFirstList(),
				this.customFields.toMap()
		);

		try {
			// The index may replace the built configuration with a resolved one; this field holds
			// that result, not the local object, and later calls read resolved fields and the
			// configuration ID from it.
			this.configuration = this.jiraGlobalCacheIndex.resolveConfiguration(configuration);
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Jira configuration could not be resolved: " + e.getMessage(), e);
		}

		// Must run after resolution, since only the resolved configuration knows the custom field
		// types.
		addFieldTypeMappings(this.configuration.getResolvedFieldTypes());
	}

	/**
	 * Updates the {@link JiraGlobalCacheIndex} shared across all connectors if needed, then parses the issues changed
	 * since the last scan from the {@link #jiraGlobalCacheIndex} and returns them together with the deletions reported
	 * by {@link #performCleanupIfNecessary()}.
	 */
	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
														long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		try {
			JiraGlobalCacheUpdater globalCacheUpdater = new JiraGlobalCacheUpdater(this.configuration, this.pollingIntervalSeconds,
					this.jiraGlobalCacheIndex
			);
			globalCacheUpdater.updateCacheDataIfNeeded();
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Failed to perform Jira global cache update: " + e.getMessage(), e);
		}

		JiraIssueParser<T> issueParser = new JiraIssueParser<>(StringUtils.ensureEndsWith(this.getUrl(), "/") + ISSUE_PATH,
				this.connectorId,
				this.configuration.getResolvedCustomJiraFields(), startTimestamp, lastScanTimestamp,
				onlyItemsChangedAfterTimestamp, this.issueTypes.toMap(), this::createIssue,
				this::filterToUnknownIssues
		);

		WorkItemUpdateResult.Builder<T> resultBuilder = resultBuilder();
		// Only issues whose cache entry changed after the last scan are parsed; unchanged issues
		// are not re-read from the cache.
		List<String> changedIssueIds = this.jiraGlobalCacheIndex.getIssueIdsChangedSince(
				this.configuration.getConfigurationId(), lastScanTimestamp);
		LOGGER.debug("Changed issue id's for the connector {}: {}", this.configuration.getConfigurationId(),
				String.join(",", changedIssueIds)
		);
		// we batch issues into chunks of 1000
		for (List<String> changedIssueIdChunk : Lists.partition(changedIssueIds, 1000)) {
			List<String> changedIssueJsonContent = this.jiraGlobalCacheIndex.getIssueJsonContent(
					this.configuration.getConfigurationId(), changedIssueIdChunk);
			// filter out possible null values from the change JSON
			List<String> filteredChangedIssues = CollectionUtils.filter(changedIssueJsonContent, Objects::nonNull);
			resultBuilder.addItems(issueParser.parseIssues(filteredChangedIssues));
		}

		// Deletions are gathered after all changed items, so an issue can appear both as an update
		// and as a deletion in the same result.
		return resultBuilder.addDeletions(performCleanupIfNecessary()).build();
	}

	/**
	 * Creates a concrete {@code T} instance given raw Jira JSON data and mapped custom fields with corresponding values.
	 */
	protected abstract T createIssue(JiraJsonIssue issue, String issueUrl, List<String> linkedIssueIds,
									 List<String> matchingCommits, Map<String, String> resolvedCustomFields);

	/**
	 * Performs cleanup if necessary and returns a map of issue ids to time stamps of the deleted issues.
	 */
	protected abstract Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException,
			StorageException;
}
