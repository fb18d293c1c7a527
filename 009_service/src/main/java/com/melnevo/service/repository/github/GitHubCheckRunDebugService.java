/*
 * Exposes an administrative POST endpoint that performs no cleanup itself and only hands the
 * GitHub check run maintenance trigger to the scheduler. Callers need the global
 * administrative-services permission. The method returns nothing, so a successful response
 * confirms only that the trigger was scheduled and says nothing about which check runs were
 * skipped.
 */
package com.melnevo.service.repository.github;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.repository.git.github.GitHubCheckRunMaintenanceTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;

@Path("api/debug/github/check-runs")
public class GitHubCheckRunDebugService extends ApiBase {

	/** Triggers a cleaning run for GitHub's check runs. */
	@POST
	@Operation(summary = "Clean up pending check runs", description = "Runs the GitHub check run cleanup maintenance trigger "
			+ "to skip all pending check runs which have been open for more than a day.", tags = { "Voting Connectors",
					"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Path("cleanup")
	public void runGitHubCheckRunCleanup() throws StorageException {
		// The second argument is a free-text reason naming this debug endpoint as the origin of
		// the run. The request's index layer is passed along with it.
		ISchedulerCommunicator.getInstance()
				.scheduleMaintenanceTrigger(GitHubCheckRunMaintenanceTrigger.class,
						"GitHub check run cleanup requested via debug service.", getIndexLayer());
	}
}
