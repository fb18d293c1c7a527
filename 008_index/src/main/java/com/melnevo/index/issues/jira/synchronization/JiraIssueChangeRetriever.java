/*
 * Turns Jira issue JSON taken from the shared cache into MelnevoIssue objects and, when enabled,
 * reports issues that were deleted on the Jira server. The inherited retrieval loop has the issue
 * parser call createIssue for each parsed issue, then calls performCleanupIfNecessary once at the
 * end. Cleanup first prunes the shared cache through JiraGlobalCacheUpdater, then lets
 * WorkItemCleaner compare against the remaining cached ids.
 */
package com.melnevo.index.issues.jira.synchronization;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IWorkItemChangeRetrieverStrategy;
import com.melnevo.index.issues.cleanup.OnceEveryDayCleanupStrategy;
import com.melnevo.index.issues.cleanup.WorkItemCleaner;
import com.melnevo.index.issues.jira.cache.JiraGlobalCacheUpdater;
import com.melnevo.index.issues.jira.model.JiraJsonIssue;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Uploads defects of a Jira project.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.IGNORE_FOR_ROLLBACK })
public class JiraIssueChangeRetriever extends JiraWorkItemChangeRetrieverBase<MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** ID for the parameter you can use to enable the cleanup of the cache. */
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

	/**
	 * Enables the cleanup of the issue cache.
	 */
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	private boolean cleanupEnabled;

	// Its parameters are filled from the step configuration and it is handed to WorkItemCleaner as
	// the retriever strategy.
	@StepParameterObject
	private final IWorkItemChangeRetrieverStrategy.Issues changeRetrieverStrategy =
			new IWorkItemChangeRetrieverStrategy.Issues();

	// Decides, together with the import start time, whether WorkItemCleaner runs its own cleanup.
	@StepParameterObject
	private final OnceEveryDayCleanupStrategy cleanupStrategy = new OnceEveryDayCleanupStrategy();

	@Override
	protected IWorkItemChangeRetrieverStrategy<MelnevoIssue> getStrategy() {
		return changeRetrieverStrategy;
	}


	@Override
	protected MelnevoIssue createIssue(JiraJsonIssue jiraIssue, String url, List<String> customFieldNames,
										 List<String> customFieldValues, Map<String, String> typeAbbreviation) {
		// Uses this step's connector id; the type abbreviation map is not passed on.
		return createMelnevoIssue(
				jiraIssue,
				getConnectorId(),
				url,
				customFieldNames,
				customFieldValues
		);
	}

	/** Creates a Melnevo issue from the {@link JiraJsonIssue} that was already parsed. */
	public static MelnevoIssue createMelnevoIssue(JiraJsonIssue jiraIssue, String connectorId, String url,
			List<String> customFieldNames, List<String> customFieldValues) {
		// Both lists start empty and are handed to addAdditionalFields as its last two arguments;
		// the same lists then go into the issue.
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();
		JiraJsonIssue.addAdditionalFields(jiraIssue.fields(), jiraIssue.key(), customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);

		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key(), connectorId, url,
				jiraIssue.fields(), getRenderedDescription(jiraIssue),
				additionalFieldNames, additionalFieldValues);
	}

	private static String getRenderedDescription(JiraJsonIssue jiraJsonIssue) {
		// The rendered description is used only when renderedFields and its description are both
		// non-null; otherwise a warning is logged and the plain description is used.
		if (jiraJsonIssue.renderedFields() != null && jiraJsonIssue.renderedFields().description() != null) {
			return jiraJsonIssue.renderedFields().description();
		} else {
			LOGGER.warn("No rendered description for Jira issue found, using plain text description instead.");
			return jiraJsonIssue.fields().description();
		}
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		// The optional parameter keeps Java's default of false when not set, so no deletions are
		// reported.
		if (!cleanupEnabled) {
			return Collections.emptyMap();
		}

		// This cache updater is only needed to retrieve the latest state of all Jira issues before performing a
		// cleanup
		JiraGlobalCacheUpdater updater = new JiraGlobalCacheUpdater(
				configuration, Duration.ZERO, jiraGlobalCacheIndex
		);
		// Only the cleanup path of the updater is used, so the zero polling interval never comes
		// into play here. That path rechecks the stored cleanup timestamp under the cache lock
		// before fetching all issues.
		try {
			updater.performCacheCleanupIfNeeded(getCurrentImportStart());
		} catch (ServiceCallException e) {
			// Wrapped so that only the exception types declared by the abstract method can escape.
			throw new BugTrackerException("Failed to perform cache cleanup.", e);
		}

		// Runs after the cache cleanup, so the lazily read set of cached ids no longer holds the
		// issues just removed from the cache.
		return new WorkItemCleaner<>(getStrategy(), cleanupStrategy).performCleanupIfNecessary(getCurrentImportStart(),
				() -> new HashSet<>(jiraGlobalCacheIndex.getAllStoredIssueIds(configuration.getConfigurationId())));
	}
}
