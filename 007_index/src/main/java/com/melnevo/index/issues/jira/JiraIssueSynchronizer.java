/*
 * Exposes Jira issues to the analysis as a step: it supplies the read-write issue and history
 * indexes and an issue factory to JiraSynchronizerBase, and can run an optional cleanup. Each
 * issue is built from the parsed Jira JSON. Custom field values are merged into additional fields,
 * and the rendered description is preferred over the plain one. Cleanup first cleans the global
 * Jira cache and then hands its stored issue ids to a WorkItemCleaner.
 */
package com.melnevo.index.issues.jira;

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

/** Synchronizes Jira tickets to the MelneVo index. */
@AnalysisStep(hints = EAnalysisStepParameter.IGNORE_FOR_ROLLBACK)
@SuppressWarnings("unused")
public class JiraIssueSynchronizer extends JiraSynchronizerBase<MelnevoIssue> {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Parameter for enabling cache cleanup */
	public static final String CLEANUP_ENABLED_PARAMETER = "cleanup-enabled";

	/**
	 * Optional and a primitive boolean, so it stays false unless the parameter is set, and
	 * performCleanupIfNecessary then does nothing.
	 */
	@StepParameter(value = CLEANUP_ENABLED_PARAMETER, optional = true)
	private boolean cleanupEnabled;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/**
	 * Filled through step parameters and passed to the WorkItemCleaner; it is created once per
	 * step instance.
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
		// The type abbreviation map is not passed on; only the connector id from the base class is
		// added.
		return createMelnevoIssue(jiraIssue, getConnectorId(), url, customFieldNames, customFieldValues);
	}

	public static MelnevoIssue createMelnevoIssue(JiraJsonIssue jiraIssue, String connectorId, String url,
			List<String> customFieldNames, List<String> customFieldValues) {
		List<String> additionalFieldNames = new ArrayList<>();
		List<String> additionalFieldValues = new ArrayList<>();
		// Fills the two empty lists from the issue fields and the given custom field pairs, so
		// both lists must stay index-aligned.
		JiraJsonIssue.addAdditionalFields(jiraIssue.fields, jiraIssue.key, customFieldNames, customFieldValues,
				additionalFieldNames, additionalFieldValues);
		return JiraJsonIssue.createMelnevoIssue(jiraIssue.key, connectorId, url,
				jiraIssue.fields, getRenderedDescription(jiraIssue), additionalFieldNames,
				additionalFieldValues);
	}

	private static String getRenderedDescription(JiraJsonIssue jiraJsonIssue) {
		// If renderedFields or its description is null, the plain description is used, and it may
		// itself be null.
		if (jiraJsonIssue.renderedFields == null || jiraJsonIssue.renderedFields.description == null) {
			LOGGER.warn("No rendered description for Jira issue found, using plain text description instead.");
			return jiraJsonIssue.fields.description;
		}
		return jiraJsonIssue.renderedFields.description;
	}

	@Override
	protected Map<MelnevoIssueId, Long> performCleanupIfNecessary() throws BugTrackerException, StorageException {
		if (!cleanupEnabled) {
			// An empty map means no issues were removed.
			return Collections.emptyMap();
		}
		JiraGlobalCacheUpdater updater = new JiraGlobalCacheUpdater(configuration, -1, jiraGlobalCacheIndex);
		try {
			// The cache is cleaned before the cleaner runs, so the ids it later reads reflect the
			// cleaned cache.
			updater.performCacheCleanupIfNeeded(getCurrentImportStart());
		} catch (ServiceCallException e) {
			// Wrapped so that the method throws only its declared exception types.
			throw new BugTrackerException("Failed to perform cache cleanup.", e);
		}
		// The supplier defers reading the stored ids until the cleaner asks for them, and it
		// returns a fresh HashSet copy each time.
		return new WorkItemCleaner<>(getWorkItemIndex(), getIssueHistoryIndex(), connectorId, cleanupStrategy)
				.performCleanupIfNecessary(getCurrentImportStart(),
						() -> new HashSet<>(jiraGlobalCacheIndex.getAllStoredIssueIds(configuration.getConfigurationId())));
	}

}
