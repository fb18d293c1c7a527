/*
 * Offers two administrative endpoints that make a project's merge request synchronizers run again,
 * either for every voting connector or for the one with a given repository identifier. A voting
 * connector is any configured connector whose loaded descriptor is a git repository management
 * descriptor, and getVotingConnectorDescriptor does that load and type check for both paths. For
 * each chosen connector, the repository's last poll timestamp in the merge request index is first
 * reset to the epoch, and then the scheduler is asked to start that connector's synchronizer
 * trigger. Finding no voting connector ends the request with a 400 before anything is reset or
 * scheduled.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfigurationUtils;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.time.Instant;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/merge-requests/rerun-synchronizers")
public class MergeRequestSynchronizerForceRunService extends ApiBase {

	@POST
	@Operation(summary = "Schedules all merge request synchronizers.", description = "Schedules the merge request " +
			"synchronizers for all voting connectors in the given project." + "This can be used to manually update all" +
			" merge requests in Melnevo.", responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, tags = {
			"Debugging", "Merge Requests", "Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runMergeRequestSynchronizerForProject() throws Exception {
		List<GitRepositoryManagementConnectorDescriptorBase> votingConnectorDescriptors =
				getAllProjectVotingConnectorDescriptors();
		// The error message uses the project's primary public id, not the internal id used for the
		// lookups.
		if (votingConnectorDescriptors.isEmpty()) {
			throw new BadRequestException(
					"No voting connectors configured for project \"%s\"".formatted(serviceInfo.getPrimaryPublicId()));
		}
		// Connectors are handled one after another; if one throws, those before it stay reset and
		// scheduled and the rest are skipped.
		for (GitRepositoryManagementConnectorDescriptorBase connectorDescriptor : votingConnectorDescriptors) {
			scheduleMergeRequestSynchronizerForConnector(connectorDescriptor);
		}
	}

	@POST
	@Path("{repositoryId}")
	@Operation(summary = "Schedules the merge request synchronizer for the given repository.", description =
			"Schedules the merge request synchronizer for the voting connector with the repository identifier " +
					"`repositoryId` in the given project." +
					"This can be used to manually update all merge requests " +
					"for the connector in Melnevo.", responses = {
			@ApiResponse(responseCode = "400", description = "No voting connector is configured for the project"),
			@ApiResponse(responseCode = "502", description = "Retrieving open merge requests failed")}, tags = {
			"Debugging", "Merge Requests", "Voting Connectors"})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void revoteOnMergeRequest(
			@PathParam("repositoryId") String repositoryId)
			throws StorageException, ProjectConfigurationException {
		Optional<GitRepositoryManagementConnectorDescriptorBase> votingConnector = getProjectVotingConnector(repositoryId);
		// Covers both an unknown identifier and a connector that exists but is not a voting
		// connector, so the 400 does not tell the caller which case occurred.
		if (votingConnector.isEmpty()) {
			throw new BadRequestException("Connector with repository identifier \"" + repositoryId + "\" does not " +
					"exist" + " or is not a voting connector.");
		}

		scheduleMergeRequestSynchronizerForConnector(votingConnector.get());
	}

	private void scheduleMergeRequestSynchronizerForConnector(
			GitRepositoryManagementConnectorDescriptorBase connectorDescriptor) throws StorageException {
		String triggerName = new TriggerBuilder(connectorDescriptor.getPullRequestSynchronizerClass()).buildTriggerName(
				connectorDescriptor.getConnectorIdentifier());
		MergeRequestIndex mergeRequestIndex = openProjectIndex(MergeRequestIndex.class, null);
		// The timestamp is kept per repository name, read from the connector's "Repository name"
		// option, so connectors with the same repository name share one timestamp.
		String repositoryName = connectorDescriptor.getOptionByName("Repository name")
				.retrieveValueAsString(null);
		// Reset the last poll timestamp so that the next synchronizer run polls from the beginning
		mergeRequestIndex.setLastMergeRequestPollTimestamp(repositoryName, Instant.EPOCH);
		// Scheduling comes after the reset, so the run started by this trigger already sees the
		// epoch timestamp; the project is identified by its internal id.
		ISchedulerCommunicator.getInstance()
				.scheduleExternallyStartedTrigger(getIndexLayer(), serviceInfo.getInternalId(), triggerName);
	}

	/**
	 * Loads the descriptor with a context built from the project's index layer and the global
	 * external credentials index; a descriptor of any other type is returned as empty rather than
	 * as an error, while load failures propagate.
	 */
	private Optional<GitRepositoryManagementConnectorDescriptorBase> getVotingConnectorDescriptor(
			ConnectorConfiguration connector) throws ProjectConfigurationException, StorageException {
		ConnectorDescriptorBase connectorDescriptor = ConnectorUtils.loadConnector(connector,
				new ConfigurationInitializationContext(getIndexLayer(),
						getGlobalStorageSystem().openGlobalIndex(ExternalCredentialsIndex.class)),
				serviceInfo.getInternalId());
		if (connectorDescriptor instanceof GitRepositoryManagementConnectorDescriptorBase) {
			return Optional.of((GitRepositoryManagementConnectorDescriptorBase) connectorDescriptor);
		}
		return Optional.empty();
	}

	private List<GitRepositoryManagementConnectorDescriptorBase> getAllProjectVotingConnectorDescriptors()
			throws Exception {
		ProjectConfiguration config = ProjectConfigurationUtils.getProjectConfiguration(serviceInfo.getInternalId(),
				getIndexLayer());
		// Every configured connector is loaded, and flatMap over the optionals drops the
		// non-voting ones: three connectors of which only one is git-based give a one-element
		// list, and zero configured connectors give an empty list, which leads to the 400.
		return CollectionUtils.mapWithException(config.getConnectors(),
						this::getVotingConnectorDescriptor).stream().flatMap(Optional::stream)
				.toList();
	}

	private Optional<GitRepositoryManagementConnectorDescriptorBase> getProjectVotingConnector(String repositoryId)
			throws StorageException, ProjectConfigurationException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration config = projectMetaIndex.getValue(ProjectConfiguration.class);
		// Either caught exception, whether from the identifier lookup or from loading, becomes an
		// empty result and so a 400; ProjectConfigurationException and StorageException are not
		// caught and propagate.
		try {
			ConnectorConfiguration connector = config.getConnectorByIdentifier(repositoryId);
			return getVotingConnectorDescriptor(connector);
		} catch (IllegalArgumentException | NoSuchElementException e) {
			return Optional.empty();
		}
	}
}
