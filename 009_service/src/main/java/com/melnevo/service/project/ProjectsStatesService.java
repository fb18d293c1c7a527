package com.melnevo.service.project;

import com.melnevo.service.base.ApiBase;
import com.melnevo.service.dashboard.ParallelProjectInfoLoadingUtils;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * API to fetch information about all analyzed Melnevo projects.
 */
@Path("api/project-analysis-states")
public class ProjectsStatesService extends ApiBase {

	/** Endpoint suffix for this service. */
	public static final String END_POINT = "api/project-analysis-states";

	/** Summary of permissions of this endpoint. */
	private static final String PERMISSION_DESCRIPTION = "This service returns project states only for projects " +
			"that the user has at least view permissions for.";

	/**
	 * Gets information about all Melnevo projects that is most up-to-date,
	 * currently running analysis jobs for projects and whether an analysis
	 * is in progress.
	 */
	@GET
	@Operation(
			summary = "Gets analysis states of all Melnevo projects",
			description = "Provides the most up-to-date information about completed and currently-analyzed projects.",
			tags = "Project"
	)
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public ProjectsState getProjectsStates() throws StorageException, ExecutionException, InterruptedException {
		// Loads the state of every project the caller can see, using the shared parallel task
		// executor. The visibility filter comes from the caller's permissions, which is why the
		// endpoint itself requires no permission.
		return ParallelProjectInfoLoadingUtils.getProjectsState(getPermissions().getVisibleProjects(),
				getParallelTaskExecutor(), getIndexLayer());
	}

	/**
	 * Gets information about all Melnevo projects and the state of their connectors that is most up-to-date,
	 * currently running analysis jobs for projects and whether an analysis
	 * is in progress.
	 */
	@GET
	@Path("connectors")
	@Operation(
			summary = "Gets connector states of all Melnevo projects",
			description = "Provides information about project connector states.",
			tags = "Project"
	)
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public ProjectsConnectorState getProjectsConnectorStates() throws StorageException, ExecutionException,
			InterruptedException {
		// Uses the two-flag overload of getVisibleProjects, with the second flag set, so the
		// project set can differ from the one in getProjectsStates.
		return ParallelProjectInfoLoadingUtils.getProjectsConnectorState(
				getPermissions().getVisibleProjects(false, true),
				getParallelTaskExecutor(), getIndexLayer());
	}

	/**
	 * Gets information about all Melnevo project postponed rollback counts.
	 */
	@GET
	@Path("postponed-rollbacks")
	@Operation(
			summary = "Gets postponed rollback counts of all Melnevo projects",
			description = "Provides information about project postponed rollbacks counts.",
			tags = "Project"
	)
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public PostponedRollbackCounts getPostponedRollbackCounts() throws StorageException, ExecutionException,
			InterruptedException {
		// Both flags are set here, unlike the connector endpoint, so this list of visible projects
		// can differ from the other two endpoints.
		return ParallelProjectInfoLoadingUtils.getPostponedRollbackCounts(
				getPermissions().getVisibleProjects(true, true),
				getParallelTaskExecutor(), getIndexLayer());
	}
}
