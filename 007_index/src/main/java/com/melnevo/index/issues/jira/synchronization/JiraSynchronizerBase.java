/*
 * Abstract base that pulls changed issues from a Jira instance through a shared global cache. init
 * builds a JiraConnectionConfiguration from the step parameters and the inherited URL,
 * credentials, projects and custom fields. It then keeps the configuration that the cache index
 * resolves from it and registers that configuration's field types. retrieveUpdatedItems relies on
 * that stored configuration, so init has to run first. It refreshes the cache, reads the ids of
 * issues changed since the last scan, and parses their cached JSON through the subclass's
 * createIssue. Deletions come from the subclass's performCleanupIfNecessary.
 */
package com.melnevo.index.issues.jira.synchronization;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueTrackerSynchronizerBase;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheIndex;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheUpdater;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.index.issues.jira.parser.JiraIssueParser;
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
import org.jspecify.annotations.Nullable;

/**
 * Synchronizes issues from JIRA instances.
 */
public abstract class JiraSynchronizerBase<T extends MelnevoIssue> extends IssueTrackerSynchronizerBase<T> {
	private static final Logger LOGGER = LogManager.getLogger();

	private static final String ISSUE_PATH = "browse/";

	/** Cookies to send along with the requests to Jira. */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	/**
	 * Step parameter name of the issue types that should be considered while synchronizing from Jira.
	 */
	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";

	/**
	 * Only the first element of each pair reaches the configuration as an issue type; the whole
	 * pair list, as a map, is handed to the parser.
	 */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();

	/** Step parameter name of the Jira instance type. */
	public static final String JIRA_INSTANCE_TYPE_PARAMETER_NAME = "jira-instance-type-name";
	@StepParameter(value = JIRA_INSTANCE_TYPE_PARAMETER_NAME, optional = true)
	private @Nullable EJiraInstanceType jiraInstanceType;

	/** The global cache index of already fetched issues */
	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected JiraGlobalCacheIndex jiraGlobalCacheIndex;

	protected JiraConnectionConfiguration configuration;

	@Override
	protected void init() throws BugTrackerException {
		JiraConnectionOptions connectionOptions = new JiraConnectionOptions(
				jiraInstanceType,
				cookieStringList,
				projects,
				issueTypes.getFirstList(),
				customFields.toMap());

		JiraConnectionConfiguration configuration = new JiraConnectionConfiguration(getUrl(), getUsername(),
				getPassword(), connectionOptions);
		try {
			// The resolved configuration replaces the locally built one, so the configuration id
			// and resolved custom fields used by later calls come from it.
			this.configuration = jiraGlobalCacheIndex.resolveConfiguration(configuration);
		} catch (StorageException | ServiceCallException e) {
			// Storage and service failures are both rethrown as BugTrackerException so that
			// callers handle a single exception type.
			throw new BugTrackerException("Jira configuration could not be resolved: " + e.getMessage(), e);
		}
		this.addFieldTypeMappings(this.configuration.getResolvedFieldTypes());
	}

	@Override
	protected WorkItemUpdateResult retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
														long onlyItemsChangedAfterTimestamp)
			throws BugTrackerException, StorageException {
		JiraIssueParser<T> issueParser;

		try {
			// The cache is refreshed before the changed ids are read, so the lookup below sees
			// this update.
			new JiraGlobalCacheUpdater(this.configuration, pollingIntervalSeconds, this.jiraGlobalCacheIndex)
					.updateCacheDataIfNeeded();
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Failed to perform Jira global cache update: " + e.getMessage(), e);
		}

		// A trailing slash is ensured before "browse/" is added, so URLs with and without one give
		// the same link prefix.
		issueParser = new JiraIssueParser<>(StringUtils.ensureEndsWith(getUrl(), "/") + ISSUE_PATH,
				connectorId,
				configuration.getResolvedCustomJiraFields(), startTimestamp, lastScanTimestamp,
				onlyItemsChangedAfterTimestamp,
				issueTypes.toMap(), this::createIssue, this::filterToUnknownIssues);

		WorkItemUpdateResult.Builder<T> resultBuilder = resultBuilder();

		// Changes are looked up by the resolved configuration id, so only issues cached for this
		// configuration are returned.
		List<String> changedIssueIds = jiraGlobalCacheIndex.getIssueIdsChangedSince(
				this.configuration.getConfigurationId(), lastScanTimestamp);
		LOGGER.debug("Changed issue id's for the connector {}: {}", this.configuration.getConfigurationId(),
				String.join(",", changedIssueIds));

		// Ids are fetched in batches of 1,000, so 2,500 changed ids take three lookups of 1,000,
		// 1,000 and 500.
		for (List<String> batch : Lists.partition(changedIssueIds, 1_000)) {
			// Null JSON entries are dropped so that the parser only receives content that was
			// actually found.
			List<String> jsonContent = CollectionUtils.filter(
					jiraGlobalCacheIndex.getIssueJsonContent(this.configuration.getConfigurationId(), batch),
					Objects::nonNull);

			resultBuilder.addItems(issueParser.parseIssues(jsonContent));
		}

		// Deletions are added once, after every batch has been parsed.
		return resultBuilder
				.addDeletions(performCleanupIfNecessary())
				.build();
	}

	/**
	 * Passed to the parser as a method reference and called once for each parsed issue.
	 */
	protected abstract T createIssue(
			JiraJsonIssue jiraIssue,
			String id,
			List<String> projectMappings,
			List<String> commitIds,
			Map<String, String> jiraFieldValues);

	protected abstract Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException;
}
