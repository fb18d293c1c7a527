/*
 * Answers a GET with the tasks whose finding ids include the given finding, grouped by task status
 * into a ListMap of task id and subject pairs. Every task in the project's task index is loaded,
 * sorted newest first and filtered, and each match is added to its status group in that order.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.tracking.ExtendedTrackedFinding;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;

/** Service for getting task to finding mapping. */
@Path("api/projects/{project}/findings/{findingId}/tasks")
public class TaskFindingMappingService extends ApiBase {

	/** Get finding to task mapping. */
	@GET
	@Operation(summary = "Get finding to task mapping", description = "Returns the IDs of all tasks containing the given findings.", tags = {
			"Findings", "Tasks"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> getTasksForFinding(
			@Parameter(description = "Finding ID to determine tasks for") @PathParam("findingId") String findingId,
			@Parameter(description = "Tasks statuses to be filtered for") @QueryParam("task-status") Set<ETaskStatus> taskStatuses)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		ListMap<ETaskStatus, ExtendedTrackedFinding.SimpleTask> resultingTasks = new ListMap<>();
		List<Task> allTasks = taskIndex.getAllTasks();
		// Comparing created timestamps in reverse puts later tasks first; for example, tasks
		// created at 100 and 200 are visited as 200, then 100. The sort acts on the list that
		// getAllTasks returned.
		allTasks.sort(Comparator.comparingLong(Task::getCreated).reversed());

		// An empty status set applies no status filter; otherwise only tasks whose status is in
		// the set are kept. The finding id must equal one of the task's finding ids exactly.
		allTasks.stream().filter(
				task -> task.getFindingIds().contains(findingId) && (taskStatuses.isEmpty() || taskStatuses.contains(task.getStatus())))
				.forEach(task -> resultingTasks.add(task.getStatus(), new ExtendedTrackedFinding.SimpleTask(task.getId(), task.getSubject())));

		return resultingTasks;
	}
}
