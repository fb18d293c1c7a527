/*
 * Posts change comments to Jira issues after a commit has been analyzed, or for issues named in a
 * debug job when there is no scheduling commit. execute stops early in shadow mode, then handles
 * each Jira connector of the project in turn. For each connector it builds a client, loads the
 * update configuration with the hide-resolved-findings flag, picks the issue ids that belong to
 * that connector and computes voting inputs for them. When resolved findings are hidden, it adds
 * inputs for further issues linked through those findings. Each non-empty input whose issue still
 * exists is turned into a message and sent while holding a lock for that server and issue.
 */
package com.melnevo.index.issues.jira.voting;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.EJiraIssueUpdateCategory;
import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateConfiguration;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.core.options.ShadowModeOption;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.rollback.PostRevisionAnalysisTriggerBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueConnectorUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * Trigger to send changes to JIRA in the form of a comment message for projects that have a Jira issue connector
 * configured. Connection credentials to access JIRA must be provided in the form of an external account. External
 * accounts are stored at the global level in the {@link ExternalAccountIndex}.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * A prefix for the Jira server URL and issue id to generate a unique lock name.
	 */
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	/**
	 * Shadow mode suppresses all Jira traffic, so nothing after this check runs when it is
	 * enabled.
	 */
	public void execute() throws StorageException, ExecutionCanceledException {
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			String logMessage = "Skipping annotating Jira issues because shadow mode is enabled.";
			var logBuilder = LOGGER.atInfo();
			// A debug run was started on request, so the skip is logged as a warning instead of
			// info to make it visible.
			if (isScheduledByDebugService()) {
				logBuilder = LOGGER.atWarn();
			}
			logBuilder.withMarker(LoggingUtils.INTERACTION).log(logMessage);
			return;
		}

		// The list is also empty when the connector configuration fails to load, because that case
		// is logged and mapped to an empty list.
		List<JiraBugTrackerConnectorDescriptor> connectorDescriptors = loadAllConnectorDescriptors();
		if (connectorDescriptors.isEmpty()) {
			LOGGER.debug("Could not load any Jira connector descriptors. Skipping annotating Jira tickets.");
			return;
		}

		// Connectors are processed one after another; a connector whose client cannot be built is
		// skipped without affecting the others.
		for (JiraBugTrackerConnectorDescriptor connectorDescriptor : connectorDescriptors) {
			updateIssuesForConnector(connectorDescriptor);
		}
	}

	@VisibleForTesting
	protected void updateIssuesForConnector(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException, ExecutionCanceledException {
		// An empty result means client setup failed and was already logged by setupJiraClient.
		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor);
		if (jiraClient.isEmpty()) {
			LOGGER.debug("Could not create a Jira client for connector {}. Skipping.",
					connectorDescriptor.getConnectorIdentifier());
			return;
		}

		ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = loadJiraConfiguration(connectorDescriptor);

		// Ids come from the debug job or the commit and are then narrowed to this connector's
		// identifier.
		Set<MelnevoIssueId> issuesToUpdate = determineIssueIdsToUpdate(connectorDescriptor.getConnectorIdentifier(),
				jiraIssueUpdateConfiguration.getCategories());

		LOGGER.debug("Fetched {} issues to update for connector {}: {}", issuesToUpdate.size(),
				connectorDescriptor.getConnectorIdentifier(), issuesToUpdate);
		JiraVotingInputCalculator jiraVotingInputCalculator = new JiraVotingInputCalculator(indexLayer, getProjectId(),
				LOGGER);
		// verifyNotCanceled is passed as a callback so the calculation can stop a cancelled run
		// partway through.
		Map<MelnevoIssueId, JiraVotingInput> jiraVotingInputs = jiraVotingInputCalculator.calculateVotingInput(
				getSchedulingCommit(), issuesToUpdate, jiraIssueUpdateConfiguration, this::verifyNotCanceled);

		if (jiraIssueUpdateConfiguration.shouldHideResolvedFindings()) {
			// putAll replaces any entry whose issue id already exists in the map with the input
			// from the additional calculation.
			jiraVotingInputs.putAll(calculateIssuesAffectedByResolvedFindings(jiraVotingInputCalculator, jiraVotingInputs,
					jiraIssueUpdateConfiguration));
		}

		// Only the values are sent; the map keys were needed only to merge the two calculations
		// without duplicates.
		updateIssues(jiraClient.get(), jiraVotingInputs.values(), jiraIssueUpdateConfiguration);
	}

	/**
	 * Calculates the voting inputs for the issues that are affected by resolved findings.
	 */
	private Map<MelnevoIssueId, JiraVotingInput> calculateIssuesAffectedByResolvedFindings(
			JiraVotingInputCalculator jiraVotingInputCalculator, Map<MelnevoIssueId, JiraVotingInput> jiraVotingInputs,
			ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration) throws ExecutionCanceledException {
		try {
			// The extra issues are derived from the inputs already computed, so this must run
			// after the first calculation.
			Set<MelnevoIssueId> additionalIssuesToUpdate =
					JiraIssuesToUpdateCalculator.forResolvedFindings(openProjectStorageSystem(), jiraVotingInputs.values());
			return jiraVotingInputCalculator.calculateVotingInput(getSchedulingCommit(), additionalIssuesToUpdate,
					jiraIssueUpdateConfiguration, this::verifyNotCanceled);
		} catch (StorageException e) {
			// A storage failure here does not stop the trigger; the issues from the primary
			// calculation are still updated.
			LOGGER.error("Error calculating related issues, falling back to empty list.", e);
			return org.solmerio.lib.commons.collections.CollectionUtils.emptyMap();
		}
	}

	private @NonNull ExtendedJiraIssueUpdateConfiguration loadJiraConfiguration(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) throws StorageException {
		JiraIssueUpdateConfiguration issueUpdateConfiguration = connectorDescriptor.getIssueUpdateConfiguration();

		// The flag is read from project storage for each connector, so connectors can differ in
		// whether resolved findings are hidden.
		boolean hideResolvedFindings = IssueConnectorUtils.shouldHideResolvedFindingsInBadgesForConnector(
				connectorDescriptor.getConnectorIdentifier(), openProjectStorageSystem(), LOGGER);
		return new ExtendedJiraIssueUpdateConfiguration(issueUpdateConfiguration, hideResolvedFindings);
	}

	/**
	 * Determine the issues that should be updated. If run by the debug service use the issues given by the user, if run
	 * normally use the issues that were affected by the commit.
	 */
	@VisibleForTesting
	Set<MelnevoIssueId> determineIssueIdsToUpdate(String connectorIdentifier,
			Set<EJiraIssueUpdateCategory> categories) throws StorageException {
		Set<MelnevoIssueId> issuesToUpdate;
		// A null scheduling commit marks a debug run, as defined in isScheduledByDebugService.
		if (isScheduledByDebugService()) {
			issuesToUpdate = extractIssuesFromDebugService();
		} else {
			issuesToUpdate = JiraIssuesToUpdateCalculator.forCommit(getSchedulingCommit(), categories,
					openProjectStorageSystem());
		}
		// With ids from connectors A and B and connectorIdentifier A, only the ids whose connector
		// id equals A remain.
		return CollectionUtils.filterToSet(issuesToUpdate, issue -> issue.getConnectorId().equals(connectorIdentifier));
	}

	/**
	 * Extracts the issues the debug user specified and keeps those that exist in the {@link IssueIndex}.
	 */
	@VisibleForTesting
	protected @NonNull Set<MelnevoIssueId> extractIssuesFromDebugService() throws StorageException {
		Set<MelnevoIssueId> melnevoIssueIds = JiraIssuesToUpdateCalculator.forDebugService(getJobDescriptor());
		// The wrapper lets the filter predicate throw StorageException, which then propagates out
		// of this method.
		return IStreamWithException.wrap(melnevoIssueIds.stream()).withException(StorageException.class)
				.filter(this::issueExists)
				.collect(Collectors.toSet());
	}

	/**
	 * Returns true if the issue exists in the {@link IssueIndex}.
	 */
	@VisibleForTesting
	protected boolean issueExists(MelnevoIssueId melnevoIssueId) throws StorageException {
		// The issue index is opened again for each id that is checked.
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);
		if (issueIndex.getIssue(melnevoIssueId) == null) {
			LOGGER.info("Issue {} does not exist in Melnevo. Skipping.", melnevoIssueId);
			return false;
		}
		return true;
	}

	/**
	 * Add change notifications to jira issues.
	 */
	private void updateIssues(JiraIssueUpdater jiraClient, Collection<JiraVotingInput> jiraVotingInputs,
							  ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration)
			throws StorageException, ExecutionCanceledException {
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);

		for (JiraVotingInput votingInput : jiraVotingInputs) {
			// Cancellation is checked before each issue, so a cancelled run stops between Jira
			// calls.
			verifyNotCanceled();

			// Inputs can reference issues that were removed from the index since the ids were
			// collected, so each one is checked again here.
			if (issueIndex.getIssue(votingInput.issueId()) == null) {
				LOGGER.debug("Could not find issue {} in the issue index. Skipping update!", votingInput.issueId());
				continue;
			}

			try {
				// An empty input produces no comment, so unchanged issues are not touched.
				if (!votingInput.isEmpty()) {
					updateIssueConcurrent(jiraClient, votingInput.issueId(),
							buildMessageForIssue(votingInput, jiraIssueUpdateConfiguration));
				}
			} catch (BugTrackerException | ServiceCallException ex) {
				// Only Jira and service-call failures are skipped per issue; a StorageException
				// from building the message propagates and ends the whole run.
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. ({}).", getClass().getName(), ex);
			}
		}
	}

	/**
	 * Adds a comment to the jira issue in a thread safe way. Ensuring concurrent commits created for the same JIRA
	 * issue do not send updates for the same JIRA at the same time.
	 */
	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, MelnevoIssueId issueId,
									   MelnevoJiraMessageRow message) throws BugTrackerException, ServiceCallException {
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerBaseUrl() + "_" + issueId;
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);
		try {
			jiraUpdateLock.lock();
			// Jira is addressed by the issue's external id, not by the full issue id.
			jiraClient.updateIssue(issueId.getExternalId(), message);
		} finally {
			// Unlocking in finally releases the lock even when the Jira call throws.
			jiraUpdateLock.unlock();
		}
	}

	/**
	 * Create a message from the given voting input for the issue.
	 */
	@VisibleForTesting
	MelnevoJiraMessageRow buildMessageForIssue(JiraVotingInput votingInput,
												 ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration)
			throws StorageException {
		// The base URL and project name are read from global indexes each time a message is built,
		// once per issue.
		PublicProjectId projectId = getPrimaryPublicId();

		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		String projectName = openGlobalIndex(ProjectIndex.class).findProjectName(projectId);

		return MelnevoJiraMessageRow.create(votingInput, jiraIssueUpdateConfiguration, projectName, projectId,
				baseUrl);
	}

	/**
	 * Loads all Jira issue connector configurations for this project.
	 */
	@VisibleForTesting
	List<JiraBugTrackerConnectorDescriptor> loadAllConnectorDescriptors() throws StorageException {
		try {
			// Connectors are requested for the JIRA tracker type only, and each one is cast to the
			// Jira descriptor type.
			return ConnectorUtils.loadAllIssueTrackerConnectorsFromStorage(getProjectId(), getIndexLayer(),
							EIssueTracker.JIRA).stream()
					.map(descriptor -> (JiraBugTrackerConnectorDescriptor) descriptor)
					.toList();
		} catch (ProjectConfigurationException e) {
			// A configuration error is logged and turned into an empty list, which execute treats
			// as having no connectors.
			LOGGER.error("Could not load Jira connector configurations. Updating Jira issues not possible. ({}).",
					getClass().getName(), e);
			return Collections.emptyList();
		}
	}

	/**
	 * Setup the Jira Client for a config.
	 */
	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor)
			throws StorageException {
		try {
			// The external account index is passed so the updater can obtain the credentials of
			// the connector's external account.
			return Optional.of(new JiraIssueUpdater(connectorDescriptor,
					openGlobalIndex(ExternalAccountIndex.class)));
		} catch (BugTrackerException | ServiceCallException e) {
			// Setup failures are logged here; callers see only the empty Optional.
			LOGGER.error("Jira issue updater setup error.", e);
			return Optional.empty();
		}
	}

	@VisibleForTesting
	protected JobDescriptor getJobDescriptor() {
		return jobDescriptor;
	}

	@VisibleForTesting
	boolean isScheduledByDebugService() {
		// Runs scheduled by the debug service have no scheduling commit; any other run has one.
		return getSchedulingCommit() == null;
	}

	@Override
	public Set<String> getWriteStores() {
		// The trigger declares a single write store named after this class.
		return Set.of(JiraIssueUpdatePostAnalysisTrigger.class.getName());
	}

	/**
	 * Transitive write stores are the same as the direct ones.
	 */
	public Set<String> getTransitiveWriteStores() {
		return getWriteStores();
	}

	public ETriggerConcurrency getConcurrency() {
		// Runs may execute in parallel; concurrent updates to one Jira issue are serialized only
		// by the lock in updateIssueConcurrent.
		return ETriggerConcurrency.PARALLEL;
	}
}
