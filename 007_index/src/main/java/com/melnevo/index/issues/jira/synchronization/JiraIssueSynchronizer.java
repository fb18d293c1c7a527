/*
 * Turns Jira issues delivered by the shared synchronizer base into MelnevoIssue objects for the
 * issue index, and adds an optional cleanup pass. createIssue passes this synchronizer's connector
 * id to the static createMelnevoIssue, which gathers extra fields and prefers the rendered
 * description over the plain one. When cleanup is enabled, performCleanupIfNecessary first cleans
 * the global Jira cache. It then runs a WorkItemCleaner over the issue and history indexes against
 * the cache's stored issue ids, with both steps keyed on the current import start.
 */
package com.melnevo.index.issues.jira.synchronization;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheUpdater;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Concrete synchronizer for Jira Bug Tracker with additional support for tracking history and performing cleanups of
 * persisted issues.
 */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
public class JiraIssueSynchronizer extends JiraSynchronizerBase<MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();
	/** The name of the config option for setting the cleanup flag */
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";
	/**
	 * Optional and a primitive boolean, so when the parameter is not configured it stays false and
	 * cleanup is skipped entirely.
	 */
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	private boolean cleanupEnabled;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * Built once per synchronizer and handed to every WorkItemCleaner created during cleanup, so
	 * its settings are shared by each run.
	 */
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	@Override
	public IssueHistoryIndex getIssueHistoryIndex() {
		return issueHistoryIndex;
	}

	@Override
	protected IssueIndexBase<MelnevoIssue> getWorkItemIndex() {
		return issueIndex;
	}

	@Override
	protected MelnevoIssue createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
			List<String> customFieldValues, Map<String, String> typeAbbreviation) {
		return createMelnevoIssue(jiraIssue, getConnectorId(), url, customFieldNames, customFieldValues);
	}

	/** Create {@link MelnevoIssue} from a {@link JiraJsonIssue}. */
	public static MelnevoIssue createMelnevoIssue(JiraJsonIssue jiraIssue, String connectorId, String url,
			List<String> customFieldNames, List<String> customFieldValues) {
		// Both lists start empty and are filled by addAdditionalFields from the issue fields and
		// the given custom field names and values, then passed to the issue factory.
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();
		JiraJsonIssue.addAdditionalFields(jiraIssue.fields(), jiraIssue.key(), customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);

		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key(), connectorId, url, jiraIssue.fields(),
				getRenderedDescription(jiraIssue), additionalFieldNames, additionalFieldValues);
	}

	private static String getRenderedDescription(JiraJsonIssue jiraJsonIssue) {
		// Falls back to the plain description when renderedFields or its description is null; that
		// plain description may itself be null.
		if (jiraJsonIssue.renderedFields() != null && jiraJsonIssue.renderedFields().description() != null) {
			return jiraJsonIssue.renderedFields().description();
		}
		LOGGER.warn("No rendered description for Jira issue found, using plain text description instead.");
		return jiraJsonIssue.fields().description();
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		// An empty map rather than null lets callers treat disabled cleanup like a cleanup that
		// removed nothing.
		if (!cleanupEnabled) {
			return Collections.emptyMap();
		}

		JiraGlobalCacheUpdater updater = new JiraGlobalCacheUpdater(configuration, -1L, jiraGlobalCacheIndex);
		try {
			// Runs before the work item cleanup because the supplier below reads stored issue ids
			// from this same cache.
			updater.performCacheCleanupIfNeeded(getCurrentImportStart());
		} catch (ServiceCallException e) {
			// Wraps the service failure so the method only throws its declared exception types.
			throw new BugTrackerException("Failed to perform cache cleanup.", e);
		}
		// The id set is supplied through a lambda, so the cache index is read, and a new HashSet
		// built, only when the cleaner invokes it.
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(),
				connectorId, cleanupStrategy).performCleanupIfNecessary(getCurrentImportStart(),
						() -> new HashSet<>(jiraGlobalCacheIndex.getAllStoredIssueIds(configuration.getConfigurationId())));
	}
}
