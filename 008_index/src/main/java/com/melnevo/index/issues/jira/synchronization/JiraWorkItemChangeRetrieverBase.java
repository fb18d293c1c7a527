package com.melnevo.index.issues.jira.synchronization;

import com.google.common.collect.Lists;
import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.WorkItemChangeRetrieverBase;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Base class for a change retriever that use the Jira cache to retrieve changed work items.
 */
public abstract class JiraWorkItemChangeRetrieverBase<T extends MelnevoIssue> extends
		WorkItemChangeRetrieverBase<T> {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final String ISSUE_PATH = "browse/";

	/** Cookies to send to the Jira server. */
	@StepParameter(value = "cookies", optional = true)
	private final List<String> cookieStringList = new ArrayList<>();

	/** The name of the parameter {@link #issueTypes}. */
	public static final String ISSUE_TYPES_PARAMETER_NAME = "issue-types-name";

	/**
	 * A comma-separated list of issue types to consider (default: all). The field name can be omitted if there's no
	 * ambiguity. To explicitly use the id, prefix it by "id-". Examples "Bug", "Improvement", "id-10100" or
	 * "Improvement,id-10100".
	 */
	@StepParameter(value = ISSUE_TYPES_PARAMETER_NAME, optional = true)
	private PairList<String, String> issueTypes = new PairList<>();

	/** The name of the parameter {@link #jiraInstanceType}. */
	public static final String JIRA_INSTANCE_TYPE_PARAMETER_NAME = "jira-instance-type-name";

	/**
	 * The type of instance that this Jira Connector should connect to. The value should correspond to the
	 * {@link EJiraInstanceType} name (one of either {@link EJiraInstanceType#ON_PREMISE} or
	 * {@link EJiraInstanceType#CLOUD}).
	 */
	@StepParameter(value = JIRA_INSTANCE_TYPE_PARAMETER_NAME, optional = true)
	private @Nullable EJiraInstanceType jiraInstanceType;

	@GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
	protected JiraGlobalCacheIndex jiraGlobalCacheIndex;

	/**
	 * Holds the Jira-specific configuration, as returned by the {@link JiraGlobalCacheIndex}. This is
	 * initialized in the {@link #init()} method.
	 */
	protected JiraConnectionConfiguration configuration;

	@Override
	protected void init() throws BugTrackerException {
			// Projects and custom fields come from the base class parameters; only the first entry
			// of each issue-type pair is used for the connection.
			JiraConnectionOptions connectionOptions =
					new JiraConnectionOptions(
							jiraInstanceType, cookieStringList, projects, issueTypes.getFirstList(),
							customFields.toMap()
					);

			JiraConnectionConfiguration configuration = new JiraConnectionConfiguration(
					getUrl(), getUsername(), getPassword(), connectionOptions);
		try {
			// The field is replaced by the resolved configuration from the index; the local
			// variable of the same name is only its input.
			this.configuration = jiraGlobalCacheIndex.resolveConfiguration(configuration);
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Jira configuration could not be resolved: " + e.getMessage(), e);
		}

		// Must follow resolution, since field types are known only from the resolved
		// configuration.
		addFieldTypeMappings(this.configuration.getResolvedFieldTypes());
	}

	@Override
	protected WorkItemUpdateResult<T> retrieveUpdatedItems(long lastScanTimestamp, long startTimestamp,
			long onlyItemsChangedAfterTimestamp) throws BugTrackerException, StorageException {
		try {
			// Shared cache update first; with many connectors on one configuration only the first
			// importer past the polling interval queries Jira.
			new JiraGlobalCacheUpdater(configuration, pollingInterval, jiraGlobalCacheIndex).updateCacheDataIfNeeded();
		} catch (StorageException | ServiceCallException e) {
			throw new BugTrackerException("Failed to perform Jira global cache update: " + e.getMessage(), e);
		}

		JiraIssueParser<T> issueParser =
				new JiraIssueParser<>(
						StringUtils.ensureEndsWith(getUrl(), "/") + ISSUE_PATH,
						connectorId,
						configuration.getResolvedCustomJiraFields(),
						startTimestamp,
						lastScanTimestamp,
						onlyItemsChangedAfterTimestamp,
						issueTypes.toMap(),
						this::createIssue,
						this::filterToUnknownIssues
				);

		WorkItemUpdateResult.Builder<T> resultBuilder = resultBuilder();

		// The list of changed issue id's (strings) is already filtered to only include those with abbreviations
		// referencing the specified projects during the global cache update
		List<String> changedIssueIds = jiraGlobalCacheIndex.getIssueIdsChangedSince(
				configuration.getConfigurationId(),
				lastScanTimestamp
		);

		LOGGER.debug(
				"Changed issue id's for the connector {}: {}",
				configuration.getConfigurationId(),
				String.join(",", changedIssueIds)
		);

		// Batches of 1000 bound the number of JSON documents loaded from the index at a time.
		for (List<String> batch : Lists.partition(changedIssueIds, 1000)) {
			// Null entries, ids with no stored JSON, are dropped before parsing.
			List<String> jsonContent = CollectionUtils.filter(
					jiraGlobalCacheIndex.getIssueJsonContent(
							configuration.getConfigurationId(),
							batch
					), Objects::nonNull
			);
			resultBuilder.addItems(issueParser.parseIssues(jsonContent));
		}

		// Deletions are computed after all changed items are added, so a cleanup in the same run
		// comes after the cache update above.
		return resultBuilder
				.addDeletions(performCleanupIfNecessary())
				.build();
	}

	/**
	 * Defines how to create an issue item from the parsed data.
	 */
	protected abstract T createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
			List<String> customFieldValues, Map<String, String> typeAbbreviation);

	/**
	 * Must be defined in sub class. First checks if a cleanup should be performed and then, if necessary, performs the
	 * cleanup. Returns what work items were cleaned up, else returns an empty Map.
	 */
	protected abstract Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException,
			StorageException;
}
