/*
 * Offers two admin-only POST debug endpoints for GitHub check runs. One hands the check-run
 * maintenance trigger to the scheduler along with a reason text. The other walks every project
 * directly within the request and calls the trigger's closeCheckRunsInProject on each one.
 */
package com.melnevo.service.repository.github.debug;

import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Debug services related to GitHub check runs.
 */
@Path("api/github/debug/check-runs")
public class GitHubCheckRunDebugService extends ApiBase {

	/**
	 * Schedules the GitHub check run cleanup maintenance trigger.
	 */
	@POST
	@Operation(summary = "Clean up pending check runs", description = "Runs the GitHub check run cleanup maintenance trigger to skip all pending check runs which have been open for more than a day.", tags = {
			"Voting Connectors", "Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("cleanup")
	public void runGitHubCheckRunCleanup() throws StorageException {
		// The scheduler receives the trigger class, a reason text and the index layer. This method
		// returns nothing.
		ISchedulerCommunicator.getInstance().scheduleMaintenanceTrigger(GitHubCheckRunMaintenanceTrigger.class,
				"GitHub check run cleanup requested via debug service.", getIndexLayer());
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Cancels all in-progress check runs for all projects", description = "Cancels all check runs for all projects which were posted by Melnevo and are still in progress. This does *not* cancel any ongoing pull request analyses but only concludes the preliminary check run. Melnevo will open new check runs if required.", tags = {
			"Debugging", "Merge Requests", "Voting Connectors" })
	@Path("cancel-all")
	public Response cancelAllMelnevoInProgressCheckRuns()
			throws StorageException, ProjectConfigurationException, InterruptedException {
		// Every internal project id in the global project index is visited in turn within this
		// request.
		for (InternalProjectId projectId : getIndexLayer().openGlobalIndex(ProjectIndex.class)
				.getAllInternalProjectIds()) {
			// Both predicates passed here return false unconditionally. An InterruptedException or
			// ProjectConfigurationException from one project stops the loop, so projects later in
			// the list are not processed.
			GitHubCheckRunMaintenanceTrigger.closeCheckRunsInProject(getIndexLayer(), projectId, checkRun -> false,
					() -> false);
		}
		// The 200 response has no body and is only reached after every project has been processed.
		return Response.ok().build();
	}

}
