/*
 * Forces a full scan on every S3-backed connector of a project. The PUT endpoint loads the project
 * configuration and keeps connectors whose type equals either the S3 or the S3
 * external-storage-backend readable name. For each of them it sets a force-full-scan flag in that
 * connector's archive index and then schedules the connector's change-retriever trigger. An
 * unknown project and a project without matching connectors both end in a NotFoundException.
 */
package com.melnevo.service.repository.s3;

import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.repository.artifact_store.s3.S3ArchiveIndex;
import com.melnevo.index.repository.artifact_store.s3.S3ChangeRetriever;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

@Path("api/projects/{project}/s3/force-full-scan")
public class S3ForceFullScanService extends ApiBase {

	/** Triggers all S3 synchronizers in the given project with a full scan. */
	@PUT
	@RequiresProjectPermission(EProjectPermission.TRIGGER_COMMIT_HOOK)
	@Operation(summary = "Force full scan without cache on all S3 Connectors", description = "Triggers a full scan (without cache) on all S3 connections.", tags = {
			"Connectors" })
	@ApiResponse(responseCode = "404", description = "If no project with the given ID was found.")
	public String scheduleS3WithFullScan(@PathParam("project") PublicProjectId projectId) throws StorageException {
		// Throws NotFoundException before any connector is touched if the project ID resolves to
		// no configuration.
		ProjectConfiguration projectConfig = getProjectConfig(projectId);

		// Types are compared as exact strings against the two readable names, so a type that
		// differs only in letter case does not match.
		List<ConnectorConfiguration> s3Connectors = projectConfig.getConnectors().stream()
				.filter(connector -> connector.getType().equals(ERepositoryConnector.S3.getReadableName())
						|| connector.getType()
								.equals(ERepositoryConnector.S3_EXTERNAL_STORAGE_BACKEND.getReadableName()))
				.toList();

		// An empty match throws here. The loop below therefore runs at least once, and the success
		// message is never returned for a project without S3 connectors.
		if (s3Connectors.isEmpty()) {
			throwConnectorNotFoundException(projectId);
		}

		for (ConnectorConfiguration connector : s3Connectors) {
			// Each connector has its own archive index, keyed by the connector identifier within
			// the project's storage system.
			S3ArchiveIndex archiveIndex = S3ArchiveIndex.open(getProjectStorageSystem(), connector.getIdentifier());
			// The flag is written while holding the incremental-scan lock, so the write cannot
			// overlap with other work that takes the same lock.
			archiveIndex.runWithIncrementalScanLock(index -> index.setForceFullScan(true));

			// Resolving the project does not depend on the connector, so every iteration produces
			// the same internal ID.
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			// The trigger name combines the connector identifier with the simple trigger name of
			// the S3 change retriever, which targets the retriever of this connector only.
			// Scheduling happens after the flag is set, so the flag is already stored when the run
			// is queued.
			ISchedulerCommunicator.getInstance()
					.scheduleExternallyStartedTrigger(getIndexLayer(), projectInfo.getInternalId(),
							TriggerBuilder.buildTriggerName(connector.getIdentifier(),
									TriggerBuilder.getSimpleTriggerName(S3ChangeRetriever.class)));
		}
		return "Successfully scheduled a full scan on the S3 change retrievers in project '" + projectId + "'.";

	}

	/**
	 * Always throws NotFoundException, which JAX-RS turns into a 404 response.
	 */
	private static void throwConnectorNotFoundException(PublicProjectId projectId) {
		throw new NotFoundException("No S3 connector found in project '" + projectId + "'.");
	}

	/** Get the {@link ProjectConfiguration} via a {@link PublicProjectId}. */
	private ProjectConfiguration getProjectConfig(PublicProjectId projectId) throws StorageException {
		// A null configuration is treated as an unknown project and becomes a 404 instead of a
		// later NullPointerException.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectId, getIndexLayer());
		if (projectConfiguration == null) {
			throw new NotFoundException("Project with ID '" + projectId + "' was not found.");
		}
		return projectConfiguration;
	}
}
