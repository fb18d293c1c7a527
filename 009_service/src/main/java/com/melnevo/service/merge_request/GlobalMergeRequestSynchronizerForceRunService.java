/*
 * Schedules the merge request synchronizers of every project known to the global project index.
 * The index layer is fetched once, then shared by all per-project tasks that run through the
 * parallel task executor. A failure in one project is caught and logged as a warning, so the
 * remaining projects are still scheduled and the request itself does not fail.
 */
package com.melnevo.service.merge_request;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.SchedulingReason;
import com.melnevo.index.merge_request.MergeRequestSynchronizerSchedulingUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.annotations.tags.Tags;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * Debug service to force-run all merge request synchronizers across all projects.
 */
@Path("api/merge-requests/rerun-synchronizers")
@Tags(value = {@Tag(name = "Debugging"), @Tag(name = "Merge Requests"), @Tag(name = "Voting Connectors")})
public class GlobalMergeRequestSynchronizerForceRunService extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	// Passed with every scheduling call this service makes, so each project receives the same
	// reason.
	private static final SchedulingReason SCHEDULING_REASON = SchedulingReason.of(
			"Merge request synchronizer force run via global debug service");

	// The endpoint returns no body, and per-project failures only show in the log, so a successful
	// response does not mean every project was scheduled.
	@POST
	@Operation(summary = "Schedules all merge request synchronizers for all projects.", description = "Schedules the "
			+ "merge request synchronizers for all voting connectors across all projects. Projects without voting "
			+ "connectors are silently skipped.")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void runMergeRequestSynchronizersForAllProjects() throws Exception {
		// Read once on the request thread and captured by the lambda below, so no task has to look
		// it up again.
		IndexLayer indexLayer = getIndexLayer();
		List<ProjectInfo> allProjects = openGlobalIndex(ProjectIndex.class).getAllProjectInfos();

		// Each project becomes one task; the order in which projects are scheduled is not fixed.
		getParallelTaskExecutor().processInParallel(allProjects, project -> {
			try {
				MergeRequestSynchronizerSchedulingUtils.scheduleForProject(
						project.getInternalId(), indexLayer, SCHEDULING_REASON);
			} catch (Exception e) {
				// The exception is the argument after the single placeholder, so Log4j logs it as
				// the cause with its stack trace rather than formatting it into the message.
				LOGGER.warn("Failed to schedule merge request synchronizers for project '{}'. "
								+ "Merge requests for this project may not be updated until the next periodic poll.",
						project.getInternalId(), e);
			}
		});
	}
}
