/*
 * Static validation and option checks for a Jira connector. validateAccountDetails gets the
 * project key-to-name map from the JiraClient. It rejects projects given by both key and name, an
 * empty map, and projects that match neither a key nor a name. validateCustomJiraFields fetches
 * the custom field mapping once and turns each requested field into results that
 * hasValidationErrors can scan. shouldHideResolveFindingsInBadges reads the project configuration
 * from the meta index. Client failures are wrapped in checked exceptions, while storage failures
 * in the badge check are logged and treated as false.
 */
package com.melnevo.index.issues.jira;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.jira.client.JiraClient;
import com.melnevo.index.issues.model.ExternalToolIssueCustomFieldValidationResultError;
import com.melnevo.index.issues.model.ExternalToolIssueCustomFieldValidationResultSuccess;
import com.melnevo.index.issues.model.IExternalToolIssueCustomFieldValidationResult;
import com.melnevo.wia.ExternalToolIssueCustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.http.ParseException;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/** Jira specific validation code. */
public class JiraConnectorUtils {

	/** Validates the Jira credentials and connection to the Jira server / rest API. */
	public static void validateAccountDetails(JiraClient jiraClient, List<String> projects)
			throws ConnectorValidationException {
		try {
			Map<String, String> jiraProjectNamesByJiraKey = jiraClient.getProjectNamesByKey();
			// The duplicate check runs before the empty-map check. With an empty map it flags
			// nothing, so the empty-list error below is the one raised.
			ensureJiraProjectIsNotReferencedTwice(projects, jiraProjectNamesByJiraKey);
			if (jiraProjectNamesByJiraKey.isEmpty()) {
				throw new ConnectorValidationException(
						"Jira returned an empty project list (\"[]\")."
								+ " This can happen in the following cases: the provided token does not belong to the provided username"
								+ " (e.g. using display name instead of username), or the user does not have sufficient permissions"
								+ " (required permission is 'Browse projects' or 'Administer projects')."
				);

			}
			// Each entry is checked against both keys and names; e.g. projects [ABC, Billing]
			// against {ABC=Alpha} leave only Billing missing.
			Set<String> missingProjects = CollectionUtils.differenceSet(projects,
					jiraProjectNamesByJiraKey.keySet(), jiraProjectNamesByJiraKey.values());
			if (!missingProjects.isEmpty()) {
				throw new ConnectorValidationException(
						"Some projects couldn't be found in Jira: " + StringUtils.concat(missingProjects, ", "));
			}
		} catch (ServiceCallException e) {
			// Only the first line of the message is matched against the 404 pattern; every other
			// service failure is wrapped unchanged below.
			if (StringUtils.getFirstPart(e.getMessage(), '\n').matches("Request to '.+' was not successful: 404 .*")) {
				throw new ConnectorValidationException(
						"No Jira server found or Jira version too old. We need the /api/2 endpoints introduced with Jira 5.0! Specifically, we tried to access rest/api/2/project",
						e);
			}
			throw new ConnectorValidationException(e);
		} catch (BugTrackerException | ParseException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/** Make sure we don't reuse the same Jira project key or project name for two different projects. */
	@VisibleForTesting
	static void ensureJiraProjectIsNotReferencedTwice(Collection<String> projects,
			Map<String, String> jiraProjectNamesByKey) throws ConnectorValidationException {
		// Repeated entries collapse here, so listing the same key twice is not reported.
		HashSet<String> userSpecifiedProjects = new HashSet<>(projects);
		// A project is flagged when it is a key whose name differs from the key and that name was
		// also given; e.g. {ABC, Alpha} with ABC=Alpha flags ABC. Keys equal to their own name are
		// skipped, since one entry would otherwise count as both.
		Set<String> projectSpecifiedMoreThanOnce = userSpecifiedProjects.stream()
				.filter(project -> jiraProjectNamesByKey.containsKey(project)
						&& !project.equals(jiraProjectNamesByKey.get(project))
						&& userSpecifiedProjects.contains(jiraProjectNamesByKey.get(project)))
				.collect(Collectors.toSet());

		if (!projectSpecifiedMoreThanOnce.isEmpty()) {
			throw new ConnectorValidationException(
					"The following projects were specified both by Jira project key *and* by name. Please remove one of those entries : "
							+ StringUtils.concat(projectSpecifiedMoreThanOnce, ", "));
		}
	}

	/** Returns whether the first issue tracker connector in the given storage has the
	 * 'Hide resolved findings in issue badges' option enabled. */
	public static boolean shouldHideResolveFindingsInBadges(ProjectStorageSystem projectStorageSystem, Logger logger) {
		try {
			MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
			ProjectConfiguration projectConfig = metaIndex.getValue(ProjectConfiguration.class);
			// Without a stored project configuration there are no connectors, so the option counts
			// as off.
			if (projectConfig == null) {
				return false;
			}

			UnmodifiableList<ConnectorConfiguration> connectors = projectConfig.getConnectors();
			// Connector types are compared against the readable tracker names, not the enum
			// constant names.
			Set<String> issueTrackers = new HashSet<>(
					CollectionUtils.map(EIssueTracker.values(), EIssueTracker::getReadableName));

			for (ConnectorConfiguration connector : connectors) {
				// Returns on the first matching connector, so the options of later tracker
				// connectors are ignored. parseBoolean gives false for null or anything other than
				// "true" in any case.
				if (issueTrackers.contains(connector.getType())) {
					return Boolean
							.parseBoolean(connector.getOptionValue("Hide resolved findings in issue badges"));
				}
			}
			return false;
		} catch (StorageException e) {
			// The failure is only logged, and callers see the option as off.
			logger.error("Error reading the 'excludeResolvedFindings' option value", e);
			return false;
		}
	}

	/**
	 * Validates the requested custom fields against the custom field mapping of the configured Jira instance.
	 */
	public static @NonNull List<IExternalToolIssueCustomFieldValidationResult> validateCustomJiraFields(
			@NonNull PairList<String, Boolean> requestedCustomFields, @NonNull JiraClient jiraClient)
			throws BugTrackerException {
		// Returns before any request to Jira when nothing was requested.
		if (requestedCustomFields.isEmpty()) {
			return CollectionUtils.emptyList();
		}
		try {
			// The size is only an initial capacity, since a field with several IDs adds several
			// results.
			List<IExternalToolIssueCustomFieldValidationResult> validationResults = new ArrayList<>(
					requestedCustomFields.size());
			// The name-to-IDs mapping is fetched once and shared by every requested field.
			Map<String, List<String>> customFieldMapping = jiraClient.getCustomFieldMappings();
			for (Pair<String, Boolean> pair : requestedCustomFields) {
				validationResults.addAll(validateCustomJiraField(pair, customFieldMapping));
			}
			return validationResults;
		} catch (BugTrackerException | ServiceCallException e) {
			// A BugTrackerException from the client is wrapped again under this common message.
			throw new BugTrackerException("Failed to retrieve custom fields.", e);
		}
	}

	/**
	 * Turns one requested name and its Boolean flag into results. 'projectKey', an unknown name or
	 * a name with an empty ID list each give a single error. Otherwise there is one success per
	 * ID, so a name mapped to two IDs yields two successes carrying the same name and flag.
	 */
	private static List<IExternalToolIssueCustomFieldValidationResult> validateCustomJiraField(
			Pair<String, Boolean> entry, Map<String, List<String>> customFieldMapping)
			throws BugTrackerException, ServiceCallException {
		String customFieldName = entry.getFirst();
		// The reserved-name check is exact and case-sensitive.
		if (customFieldName.equals("projectKey")) {
			return Collections.singletonList(new ExternalToolIssueCustomFieldValidationResultError(
					"It is not possible to select 'projectKey' as a custom field, because it is reserved for the Jira project."));
		}
		List<String> customFieldIds = customFieldMapping.get(customFieldName);
		if (customFieldIds == null) {
			return Collections.singletonList(new ExternalToolIssueCustomFieldValidationResultError(
					"Custom field does not exist: " + customFieldName));
		}
		if (customFieldIds.isEmpty()) {
			return Collections.singletonList(new ExternalToolIssueCustomFieldValidationResultError(
					"Custom field does not have any IDs: " + customFieldName));
		}
		return CollectionUtils.map(customFieldIds, customFieldId -> new ExternalToolIssueCustomFieldValidationResultSuccess(new ExternalToolIssueCustomField(customFieldId, customFieldName, entry.getSecond(), null)));
	}

	/**
	 * True when at least one result is unsuccessful; an empty list gives false.
	 */
	public static boolean hasValidationErrors(List<IExternalToolIssueCustomFieldValidationResult> validationResults) {
		return CollectionUtils.anyMatch(validationResults, validationResult -> !validationResult.isSuccessful());
	}
}
