/*
 * Finds, for a repository URL, the projects whose triggers mapped to that URL include the
 * subclass's change retriever class, and runs an action on each one. The action either schedules a
 * merge request update job through ISchedulerCommunicator or removes a merge request from the
 * project's MergeRequestIndex. runForEachProjectWithRepository is the common loop. It skips
 * projects that are deleting or reanalyzing, and, when both a connector type and a webhook actor
 * are known, projects whose connector account matches that actor. The scheduling overloads funnel
 * into two paths: one builds the merge request identifier directly from name and id, the other
 * resolves it per project from a source commit hash.
 */
package com.melnevo.service.webhook;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.runtime.impl.analysis.JobDescriptor;
import com.melnevo.core.runtime.impl.analysis.TriggerIndex;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.base.RepositoryToTriggerMappingIndex;
import com.melnevo.service.base.ApiBase;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for web hook services from git hosting platforms.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Set once by the subclass constructor and compared with Class.equals against stored trigger
	 * classes, so a subclass of the retriever class does not match.
	 */
	private final Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass;

	protected GitManagementPlatformWebhookServiceBase(Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass) {
		this.changeRetrieverClass = changeRetrieverClass;
	}

	/**
	 * Schedules an update for the {@link MergeRequestUpdateTriggerBase}s on the given repository, if a
	 * {@link MergeRequestUpdateTriggerBase} is scheduled on the given repository.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryName, long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		// Same as the full long-id overload, with no extra job parameter.
		scheduleMergeRequestUpdateTriggers(repositoryHttpUrl, repositoryName, mergeRequestId, null, triggerClass, webhookActor);
	}

	/**
	 * Schedules an update for the {@link MergeRequestUpdateTriggerBase}s on the given repository, if a
	 * {@link MergeRequestUpdateTriggerBase} is scheduled on the given repository.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryName, long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		// The repository name doubles as the lookup URL here, so projects match only if their
		// triggers are mapped under that name string.
		scheduleMergeRequestUpdateTriggers(repositoryName, repositoryName, mergeRequestId, null, triggerClass, webhookActor);
	}

	/**
	 * Schedules an update for the {@link MergeRequestUpdateTriggerBase}s on the projects with the given repository, if the
	 * {@link MergeRequestUpdateTriggerBase} is scheduled on the project of the given repository.
	 *
	 * @param extraJobParameter Content of the extraJobParameter used for the scheduled {@link MergeRequestUpdateTriggerBase}
	 *                          job.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryName, long mergeRequestId,
													  @Nullable String extraJobParameter,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor)
			throws StorageException {
		// The identifier comes straight from the caller's name and id. No index is consulted, so
		// the job is scheduled whether or not the project's MergeRequestIndex already holds that
		// merge request.
		boolean run = runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo, projectStorageSystem) -> {
			initAndScheduleJobForMergeRequest(new MergeRequestIdentifier(repositoryName, mergeRequestId),
					extraJobParameter, projectInfo, triggerClass);
		}, webhookActor);
		// False only means no project matched the URL; it is logged at debug level and not
		// reported to the caller.
		if (!run) {
			LOGGER.debug("Did not schedule any MergeRequestUpdateTrigger " +
							"for webhook event with repositoryHttpUrl \"{}\" and mergeRequestId \"{}\"",
					repositoryHttpUrl, mergeRequestId);
		}
	}

	/**
	 * Schedules an update for the MergeRequestUpdateTriggers on the projects with the given repository, if the
	 * MergeRequestUpdateTrigger is scheduled on the project of the given repository.
	 *
	 * @param extraJobParameter Content of the extraJobParameter used for the scheduled MergeRequestUpdateTrigger job.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryName,
													  String sourceCommitHash, @Nullable String extraJobParameter,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		boolean run = runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo, projectStorageSystem) -> {
			try {
				// Each project has its own MergeRequestIndex, so the same commit hash may resolve
				// to a different identifier, or to none, per project.
				MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
				Optional<MergeRequest> mr = mergeRequestIndex.getMergeRequest(sourceCommitHash);
				// Returning leaves only this project's lambda. The loop continues with the
				// remaining projects, and run is still true because the project matched the URL.
				if (mr.isEmpty()) {
					LOGGER.error("Failed to find a merge request with source commit hash " + sourceCommitHash
							+ " in repository " + repositoryName);
					return;
				}
				initAndScheduleJobForMergeRequest(mr.get().identifier, extraJobParameter, projectInfo, triggerClass);
			} catch (StorageException e) {
				LOGGER.error(
						"Failed to run update job for merge requests with commit " + sourceCommitHash + " in repository " + repositoryName, e);
			}
		}, webhookActor);
		if (!run) {
			LOGGER.debug("Did not schedule any MergeRequestUpdateTrigger " +
							"for webhook event with repositoryHttpUrl \"{}\" and commit hash \"{}\"",
					repositoryHttpUrl, sourceCommitHash);
		}
	}

	/**
	 * Wraps the identifier and the optional extra parameter in a JobParameter and describes the
	 * job with the project's internal and primary public ids. For merge request id 7, the
	 * description reads "Update for merge request '7' received via web hook.".
	 */
	private void initAndScheduleJobForMergeRequest(MergeRequestIdentifier mergeRequestIdentifier,
												   @Nullable String extraJobParameter, ProjectInfo projectInfo,
												   Class<? extends MergeRequestUpdateTriggerBase<?, ?, ?>> triggerClass) {
		MergeRequestUpdateTriggerBase.JobParameter parameter =
				new MergeRequestUpdateTriggerBase.JobParameter(mergeRequestIdentifier, false, extraJobParameter);
		JobDescriptor job = new JobDescriptor(projectInfo.getInternalId(), projectInfo.getPrimaryPublicId(),
				triggerClass, null, parameter, "Update for merge request '" + mergeRequestIdentifier.id + "' received via web hook.");
		try {
			// Scheduling failures are logged rather than rethrown, so one project's failure does
			// not stop scheduling for the others.
			ISchedulerCommunicator.getInstance().scheduleExternalJob(getIndexLayer(), job);
		} catch (StorageException e) {
			LOGGER.error(
					"Failed to run update job for merge request " + mergeRequestIdentifier.id + " in repository " + mergeRequestIdentifier.repositoryName, e);
		}
	}

	/**
	 * Delete all instances of a {@link MergeRequest} from the indexes of all implementing services which rely on a
	 * RepositoryChangeRetriever.
	 */
	protected void deleteMergeRequestsFromIndex(MergeRequestIdentifier identifier) throws StorageException {
		// The repository name is used as the URL for the project lookup, and the null actor means
		// no project is skipped by the user check.
		boolean run = runForEachProjectWithRepository(identifier.repositoryName, (projectInfo, projectStorageSystem) -> {
			try {
				MergeRequestIndex mergeRequestIndex = projectStorageSystem.openProjectIndex(MergeRequestIndex.class, null);
				mergeRequestIndex.removeMergeRequest(identifier);
			} catch (StorageException e) {
				LOGGER.error("Failed to delete merge request " + identifier.id + " from " + identifier.repositoryName + ": " + e.getMessage(), e);
			}
		}, null);
		if (!run) {
			LOGGER.debug("Did not delete any MergeRequest with MergeRequestIdentifier \"{}\"", identifier);
		}
	}

	/**
	 * Runs the projectAndProjectStorageSystemConsumer for each project which uses the given Git repository URL with a
	 * RepositoryChangeRetriever.
	 *
	 * @return true if at least one project using the given repository was found.
	 */
	protected boolean runForEachProjectWithRepository(String repositoryHttpUrl,
													  BiConsumer<ProjectInfo, ProjectStorageSystem> projectAndProjectStorageSystemConsumer,
													  @Nullable String webhookActor) throws StorageException {
		// Every project in the global ProjectIndex is checked. The short-circuit in the condition
		// below means hookWasCalledByMelnevo, which opens the project's MetaIndex and can throw,
		// runs only for projects that are not deleting or reanalyzing.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		boolean foundForAnyProject = false;
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (projectInfo.isDeletingOrReanalyzing() || hookWasCalledByMelnevo(projectInfo, webhookActor)) {
				continue;
			}
			// The same storage system serves the mapping check and is handed to the consumer.
			ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
			if (hasGitManagementPlatformChangeRetriever(projectInfo, projectStorageSystem, repositoryHttpUrl)) {
				// The flag is set before the consumer runs, so it reports a URL match even when
				// the consumer then finds nothing to do.
				foundForAnyProject = true;
				projectAndProjectStorageSystemConsumer.accept(projectInfo, projectStorageSystem);
			}
		}
		return foundForAnyProject;
	}

	/**
	 * A StorageException from the credential lookup propagates out of
	 * runForEachProjectWithRepository and ends the loop for all remaining projects.
	 */
	private boolean hookWasCalledByMelnevo(ProjectInfo projectInfo, @Nullable String webhookActor) throws StorageException {
		ERepositoryConnector repositoryConnectorType = getRepositoryConnectorType();
		// With the default null connector type, or with the null actor that every GitLab call
		// passes, this returns false without opening any index.
		if (repositoryConnectorType == null || webhookActor == null)  {
			return false;
		}
		ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo);
		MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		// One matching connector of that type is enough to treat the hook as self-triggered and
		// skip the whole project.
		List<ConnectorConfiguration> relevantVotingConnectors = ConnectorUtils.getRepositoryConnectors(metaIndex,
				repositoryConnectorType);

		for (ConnectorConfiguration connector : relevantVotingConnectors) {
			if (isConfiguredWithHookCallingUser(connector, webhookActor)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Implementations of this class should override this and return the {@link ERepositoryConnector} type providing
	 * changes to the implementation.
	 */
	protected ERepositoryConnector getRepositoryConnectorType() {
		// Null turns off the self-triggered check entirely.
		return null;
	}

	/**
	 * True only if three conditions hold: the connector option "Ignore webhooks from configured
	 * user" parses as true with Boolean.parseBoolean (case-insensitive "true"; null or anything
	 * else gives false), its account has a non-empty username, and that username equals
	 * webhookActor exactly, including case.
	 */
	protected boolean isConfiguredWithHookCallingUser(ConnectorConfiguration loadedConnector,
													  @NonNull String webhookActor) throws StorageException {
		boolean shouldIgnoreWebhooksFromUser =
				Boolean.parseBoolean(loadedConnector.getOptionValue("Ignore webhooks from configured user"));
		if (!shouldIgnoreWebhooksFromUser) {
			return false;
		}
		// Credentials are loaded only when the option is enabled; a missing account or credential
		// entry throws StorageException.
		ExternalCredentials credentials = getExternalCredentialsForConnector(loadedConnector);
		if (StringUtils.isEmpty(credentials.username)) {
			return false;
		}
		return credentials.username.equals(webhookActor);
	}

	/**
	 * Maps the URL to trigger names through RepositoryToTriggerMappingIndex, then maps those names
	 * to descriptions through TriggerIndex. It matches if any description's trigger class equals
	 * changeRetrieverClass.
	 */
	private boolean hasGitManagementPlatformChangeRetriever(ProjectInfo projectInfo, ProjectStorageSystem projectStorageSystem,
															String repositoryHttpUrl) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex =
				projectStorageSystem.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);
		// The URL string is passed unchanged; callers that want both the HTTP and the SSH form
		// make a separate call for each.
		List<String> triggerNamesForURL = mappingIndex.getTriggerNamesForURL(repositoryHttpUrl);
		List<TriggerDescription> triggerDescriptions = triggerIndex.getTriggers(triggerNamesForURL);
		LOGGER.debug("Reading stored descriptions for trigger names \"{}\" in mapped to URL \"{}\" in project \"{}\": {}",
				triggerNamesForURL, repositoryHttpUrl, projectInfo.getPrimaryPublicId(), triggerDescriptions);
		return triggerDescriptions.stream()
				.map(TriggerDescription::getTriggerClass)
				.anyMatch(changeRetrieverClass::equals);
	}

	private ExternalCredentials getExternalCredentialsForConnector(ConnectorConfiguration loadedConnector)
			throws StorageException {
		// The Account option names the entry in the global ExternalCredentialsIndex. A missing
		// option or a missing entry throws StorageException rather than returning null.
		String accountIdentifier = loadedConnector.getOptionValue("Account");

		if (accountIdentifier == null) {
			throw new StorageException(
					"Could not find external credentials for connector with id: " + loadedConnector.getIdentifier()
							+ ". This should never happen.");
		}

		ExternalCredentialsIndex index = openGlobalIndex(ExternalCredentialsIndex.class);
		ExternalCredentials externalCredentials = index.getExternalCredentials(accountIdentifier);
		if (externalCredentials == null) {
			throw new StorageException(
					"Could not find external credentials with account identifier " + accountIdentifier + ". This should never happen.");
		}
		return externalCredentials;
	}
}
