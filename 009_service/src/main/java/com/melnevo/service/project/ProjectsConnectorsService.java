/*
 * REST endpoints that return connector configurations, either for every project the caller can see
 * or for one project by its public ID. The bulk endpoint lists the visible projects and reads each
 * project's configuration in parallel through getProjectConnectors. Each task yields one map entry
 * keyed by the project's primary public ID string, and the entries are collected into a single
 * map. The per-project endpoint resolves the public ID to an internal ID before loading the
 * configuration.
 */
package com.melnevo.service.project;

import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.EComplexPermission;
import com.melnevo.service.framework.authorization.RequiresComplexPermission;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** API for getting the connectors attached to projects. */
@Path("api/project-connectors")
public class ProjectsConnectorsService extends ApiBase {

	@GET
	@Operation(summary = "Returns all projects' connectors", description = "Returns information about the " +
			"connector configurations associated with each project by its ID (not alias). The" +
			" service returns the connector configurations only for projects visible to the user and thus no " +
			"permissions are required.")
	@RequiresNoPermission
	public Map<String, List<ConnectorConfiguration>> getProjectsConnectors()
			throws StorageException, ExecutionException, InterruptedException {
		// Only projects returned here appear in the result, which is why the endpoint can declare
		// that no permission is required.
		List<ProjectInfo> visibleProjects = serviceInfo.getPermissions().getVisibleProjects(true, true);
		// The index layer is obtained once on the request thread and captured by every parallel
		// task.
		IndexLayer indexLayer = getIndexLayer();

		return getParallelTaskExecutor().computeInParallel(visibleProjects,
				project -> getProjectConnectors(indexLayer, project),
				Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * Never propagates a StorageException, so one unreadable project cannot fail the whole bulk
	 * response; it yields an empty connector list instead.
	 */
	private static Map.Entry<String, List<ConnectorConfiguration>> getProjectConnectors(IndexLayer indexLayer,
			ProjectInfo project) {
		try {
			ProjectConfiguration configuration = ProjectUtils.retrieveProjectConfig(project, indexLayer);
			if (configuration != null) {
				return Map.entry(project.getPrimaryPublicId().toString(), configuration.getConnectors());
			}
		} catch (StorageException e) {
			// The exception is logged with its stack trace and then swallowed, and control falls
			// through to the empty-list entry below.
			LogManager.getLogger().error("Error retrieving project configuration for " + project + ": " + e +
					". This may indicate an incomplete project deletion. You can force delete incompletely deleted " +
					"projects with the force-delete option of the project delete service.", e);
		}
		// Reached both when the configuration is null and after a storage error, so such a project
		// still appears in the result with no connectors.
		return Map.entry(project.getPrimaryPublicId().toString(), Collections.emptyList());
	}

	@GET
	@Path("{projectId}")
	@Operation(summary = "Returns all connectors for a project", description = "Returns information about the " +
			"connector configurations associated with the project.")
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	public List<ConnectorConfiguration> getConnectors(
			@Parameter(description = "The project id.") @PathParam("projectId") PublicProjectId projectId)
			throws StorageException {
		ProjectIndex projectIndex =
				getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// The configuration is looked up by internal ID, so the public ID from the path is
		// resolved first.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
				projectIndex.resolveToInternalId(projectId), getIndexLayer());
		// Unlike the bulk endpoint, a missing configuration here fails the assertion instead of
		// producing an empty list.
		CCSMAssert.isNotNull(projectConfiguration);
		return projectConfiguration.getConnectors();
	}

}
