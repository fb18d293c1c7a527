/*
 * After an analysis commit or upload, or a manual debug-service job that has no scheduling commit,
 * pushes per-issue messages to Jira for every Jira connector of the project. For each connector it
 * builds a client, collects the relevant issue ids through JiraIssuesToUpdateCalculator and keeps
 * those belonging to that connector. It then computes voting inputs and sends one message row per
 * non-empty input. When resolved findings are hidden, a second pass adds issues linked to findings
 * that the first inputs report as removed. Because the trigger runs in parallel, writes to one
 * issue on one Jira server are serialized through a named lock.
 */
package com.melnevo.index.issues.jira.voting;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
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

import org.apache.logging.log4j.LogBuilder;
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
 * This trigger updates the Jira issues related to all findings / coverage of a (coverage) upload or commit.
 */
public class JiraIssueUpdatePostAnalysisTrigger extends PostRevisionAnalysisTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Lock names take the form "jira-update-lock_<server base url>_<issue id>", so two runs
	 * updating the same issue on the same server share a lock, while different issues or servers
	 * do not.
	 */
	private static final String JIRA_UPDATE_LOCK_PREFIX = "jira-update-lock_";

	@Override
	public void execute() throws StorageException, ExecutionCanceledException {
		// Checked before any connector is loaded, so in shadow mode no client is built and nothing
		// is sent; debug-service runs log this at warn rather than info.
		if (ShadowModeOption.isShadowModeEnabled(openGlobalStorageSystem())) {
			String logMessage = "Skipping annotating Jira issues because shadow mode is enabled.";
			LogBuilder logBuilder = LOGGER.atInfo();
			if (isScheduledByDebugService()) {
				logBuilder = LOGGER.atWarn();
			}
			logBuilder.withMarker(LoggingUtils.INTERACTION).log(logMessage);
			return;
		}

		List<JiraBugTrackerConnectorDescriptor> connectorDescriptors = loadAllConnectorDescriptors();
		// An empty list covers both a project without Jira connectors and a failed configuration
		// load, since loadAllConnectorDescriptors returns an empty list on
		// ProjectConfigurationException.
		if (connectorDescriptors.isEmpty()) {
			LOGGER.debug("Could not load any Jira connector descriptors. Skipping annotating Jira tickets.");
			return;
		}
		// Connectors are handled one after another; a StorageException or cancellation aborts the
		// remaining connectors, whereas Jira call failures are caught per issue inside
		// updateIssues.
		for (JiraBugTrackerConnectorDescriptor connectorDescriptor : connectorDescriptors) {
			updateIssuesForConnector(connectorDescriptor);
		}
	}

	@VisibleForTesting
	protected void updateIssuesForConnector(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) throws StorageException, ExecutionCanceledException {
		// Setup failures become an empty Optional, so only this connector is skipped and the loop
		// in execute continues.
		Optional<JiraIssueUpdater> jiraClient = setupJiraClient(connectorDescriptor);
		if (jiraClient.isEmpty()) {
			LOGGER.debug("Could not create a Jira client for connector {}. Skipping.",
					connectorDescriptor.getConnectorIdentifier());
			return;
		}

		ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration = loadJiraConfiguration(connectorDescriptor);
		// The categories only matter on the commit path; debug-service runs take their ids from
		// the job parameter and ignore them.
		Set<MelnevoIssueId> issuesToUpdate = determineIssueIdsToUpdate(connectorDescriptor.getConnectorIdentifier(),
				jiraIssueUpdateConfiguration.getCategories());

		LOGGER.debug("Fetched {} issues to update for connector {}: {}", issuesToUpdate.size(),
				connectorDescriptor.getConnectorIdentifier(), issuesToUpdate);

		JiraVotingInputCalculator jiraVotingInputCalculator = new JiraVotingInputCalculator(indexLayer,
				getProjectId(), LOGGER);
		// Results are keyed by issue id, so the putAll below overwrites any issue computed in both
		// passes with its second-pass input.
		Map<MelnevoIssueId, JiraVotingInput> jiraVotingInputs = jiraVotingInputCalculator.calculateVotingInput(
				jobDescriptor.getSchedulingCommit(), issuesToUpdate,
				jiraIssueUpdateConfiguration, this::verifyNotCanceled);

		// The second pass starts only from the first-pass inputs' churn lists; issues it adds are
		// not expanded further.
		if (jiraIssueUpdateConfiguration.shouldHideResolvedFindings()) {
			jiraVotingInputs.putAll(calculateIssuesAffectedByResolvedFindings(jiraVotingInputCalculator, jiraVotingInputs
					, jiraIssueUpdateConfiguration));
		}

		// Only the inputs are passed on; each input's issue id is checked against the issue index
		// again before sending.
		updateIssues(jiraClient.get(), jiraVotingInputs.values(), jiraIssueUpdateConfiguration);
	}

	private Map<MelnevoIssueId, JiraVotingInput> calculateIssuesAffectedByResolvedFindings(
			JiraVotingInputCalculator jiraVotingInputCalculator,
			Map<MelnevoIssueId, JiraVotingInput> jiraVotingInputs,
			ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration) throws ExecutionCanceledException {
		// A storage failure here yields an empty map, so the issues found in the first pass are
		// still updated.
		try {
			Set<MelnevoIssueId> additionalIssuesToUpdate = JiraIssuesToUpdateCalculator.forResolvedFindings(
					openProjectStorageSystem(), jiraVotingInputs.values());
			return jiraVotingInputCalculator.calculateVotingInput(jobDescriptor.getSchedulingCommit(), additionalIssuesToUpdate,
					jiraIssueUpdateConfiguration, this::verifyNotCanceled);
		} catch (StorageException e) {
			LOGGER.error("Error calculating related issues, falling back to empty list.", e);
			return CollectionUtils.emptyMap();
		}
	}

	private @NonNull ExtendedJiraIssueUpdateConfiguration loadJiraConfiguration(
			JiraBugTrackerConnectorDescriptor connectorDescriptor) throws StorageException {
		JiraIssueUpdateConfiguration issueUpdateConfiguration = connectorDescriptor.getIssueUpdateConfiguration();

		// The hide flag is read from project storage for this connector and combined with the
		// connector's Jira settings in one extended configuration object.
		boolean hideResolvedFindings = IssueConnectorUtils.shouldHideResolvedFindingsInBadgesForConnector(connectorDescriptor.getConnectorIdentifier(), openProjectStorageSystem(), LOGGER);

		return new ExtendedJiraIssueUpdateConfiguration(issueUpdateConfiguration, hideResolvedFindings);
	}

	@VisibleForTesting
	Set<MelnevoIssueId> determineIssueIdsToUpdate(String connectorIdentifier, Set<EJiraIssueUpdateCategory> categories)
			throws StorageException {
		Set<MelnevoIssueId> issuesToUpdate;
		// A null scheduling commit marks a debug-service job; in that case the issue ids come from
		// the job parameter instead of the commit's data.
		if (isScheduledByDebugService()) {
			issuesToUpdate = extractIssuesFromDebugService();
		} else {
			issuesToUpdate = JiraIssuesToUpdateCalculator.forCommit(jobDescriptor.getSchedulingCommit(), categories, openProjectStorageSystem());
		}
		// only consider issues that should be updated for the currently processed connector
		return CollectionUtils.filterToSet(issuesToUpdate, issue -> issue.getConnectorId().equals(connectorIdentifier));
	}

	/**
	 * Extracts the {@link MelnevoIssueId}s to update from the debug service job descriptor.
	 */
	@VisibleForTesting
	protected @NonNull Set<MelnevoIssueId> extractIssuesFromDebugService() throws StorageException {
		// The job parameter is split on commas into internal ids; ids missing from the issue index
		// are dropped with an info log.
		Set<MelnevoIssueId> melnevoIssueIds = JiraIssuesToUpdateCalculator.forDebugService(getJobDescriptor());
		// The exception-aware stream wrapper lets the filter call issueExists, which can throw
		// StorageException.
		return IStreamWithException.wrap(melnevoIssueIds.stream()).withException(StorageException.class)
				.filter(issueId -> issueExists(issueId)).collect(Collectors.toSet());
	}

	/**
	 * Checks whether the issue with the given id exists in melnevo
	 */
	@VisibleForTesting
	protected boolean issueExists(MelnevoIssueId melnevoIssueId) throws StorageException {
		// The index is reopened on every call, once per id from the debug-service parameter.
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);
		if (issueIndex.getIssue(melnevoIssueId) == null) {
			LOGGER.info("Issue {} does not exist in Melnevo. Skipping.", melnevoIssueId);
			return false;
		}

		return true;
	}

	private void updateIssues(JiraIssueUpdater jiraClient, Collection<JiraVotingInput> jiraVotingInputs,
			ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration) throws StorageException, ExecutionCanceledException {
		// Opened once for the whole loop, unlike issueExists.
		IssueIndex issueIndex = openIndexInProject(IssueIndex.class);
		for (JiraVotingInput votingInput : jiraVotingInputs) {
			// Cancellation is checked before each issue, so a canceled job stops between Jira
			// calls rather than during one.
			verifyNotCanceled();
			// The commit path never checks existence, so ids without an index entry are filtered
			// here.
			if (issueIndex.getIssue(votingInput.issueId()) == null) {
				LOGGER.debug("Could not find issue {} in the issue index. Skipping update!", votingInput.issueId());
				continue;
			}

			try {
				// Inputs that report themselves empty produce no Jira call at all.
				if (!votingInput.isEmpty()) {
					updateIssueConcurrent(jiraClient, votingInput.issueId(),
							buildMessageForIssue(votingInput, jiraIssueUpdateConfiguration));
				}
			} catch (BugTrackerException | ServiceCallException ex) {
				// The single placeholder receives the class name, and the trailing exception is
				// logged with its stack trace; the loop then moves on to the next issue.
				LOGGER.error("Unable to send data to Jira server. Skipping to next issue. ({}).",
						getClass().getName(), ex);
			}
		}
	}

	// Serializes concurrent updates of the same issue on the same Jira server
	private void updateIssueConcurrent(JiraIssueUpdater jiraClient, MelnevoIssueId issueId,
			MelnevoJiraMessageRow message) throws BugTrackerException, ServiceCallException {
		String lockName = JIRA_UPDATE_LOCK_PREFIX + jiraClient.getJiraServerBaseUrl() + "_" + issueId;
		// The lock is obtained from the inherited lockProvider by name, so runs using the same
		// name contend for the same lock.
		Lock jiraUpdateLock = lockProvider.obtainLock(lockName);
		try {
			jiraUpdateLock.lock();
			jiraClient.updateIssue(issueId.getExternalId(), message);
		} finally {
			// Releasing in finally frees the lock even when updateIssue throws, so later runs
			// waiting on the same issue are not blocked.
			jiraUpdateLock.unlock();
		}
	}

	@VisibleForTesting
	MelnevoJiraMessageRow buildMessageForIssue(JiraVotingInput votingInput,
												 ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration) throws StorageException {
		// The primary public project id, its name and the server base URL option are looked up
		// again for every issue that gets a message.
		PublicProjectId projectId = getPrimaryPublicId();
		String baseUrl = BaseUrlOption.getBaseUrl(openGlobalIndex(ServerOptionIndex.class));
		String projectName = openGlobalIndex(ProjectIndex.class).findProjectName(projectId);

		return MelnevoJiraMessageRow.create(votingInput, jiraIssueUpdateConfiguration,
				projectName, projectId, baseUrl);
	}

	@VisibleForTesting
	List<JiraBugTrackerConnectorDescriptor> loadAllConnectorDescriptors() throws StorageException {
		try {
			// Only JIRA connectors are requested, and each returned descriptor is cast to the Jira
			// descriptor type.
			return ConnectorUtils.loadAllIssueTrackerConnectorsFromStorage(getProjectId(), getIndexLayer(), EIssueTracker.JIRA).stream().map(
					descriptor -> (JiraBugTrackerConnectorDescriptor) descriptor).toList();
		} catch (ProjectConfigurationException e) {
			LOGGER.error("Could not load Jira connector configurations. Updating Jira issues not possible. ({}).",
					getClass().getName(), e);
			return Collections.emptyList();
		}
	}

	@VisibleForTesting
	Optional<JiraIssueUpdater> setupJiraClient(JiraBugTrackerConnectorDescriptor connectorDescriptor) throws StorageException {
		try {
			// The updater receives the global ExternalCredentialsIndex together with the connector
			// descriptor; its constructor may fail with a tracker or service-call error.
			return Optional.of(new JiraIssueUpdater(connectorDescriptor, openGlobalIndex(ExternalCredentialsIndex.class)));
		} catch (BugTrackerException | ServiceCallException e) {
			LOGGER.error("Jira issue updater setup error.", e);
			return Optional.empty();
		}
	}

	/**
	 * Returns the {@link JobDescriptor descriptor} of the current job.
	 */
	@VisibleForTesting
	protected JobDescriptor getJobDescriptor() {
		return jobDescriptor;
	}

	/**
	 * Whether the trigger was not scheduled by an analysis or upload, instead triggered manually by the debug service.
	 */
	@VisibleForTesting
	boolean isScheduledByDebugService() {
		// This flag is used by execute to pick the log level and by determineIssueIdsToUpdate to
		// pick the source of issue ids.
		return jobDescriptor.getSchedulingCommit() == null;
	}

	@Override
	public Set<String> getWriteStores() {
		// The write store is named after this class, and getTransitiveWriteStores returns the same
		// set.
		return Set.of(JiraIssueUpdatePostAnalysisTrigger.class.getName());
	}

	@Override
	public Set<String> getTransitiveWriteStores() {
		return getWriteStores();
	}

	@Override
	public ETriggerConcurrency getConcurrency() {
		// PARALLEL lets several instances run at once, which is why updateIssueConcurrent
		// serializes writes per issue and server.
		return ETriggerConcurrency.PARALLEL;
	}
}
