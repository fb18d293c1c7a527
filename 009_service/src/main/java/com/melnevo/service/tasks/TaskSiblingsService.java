/*
 * Serves a GET endpoint that finds which tasks come just before and just after a given task. It
 * applies the same filters and sort as the task listing to the project's full task set. The
 * requested task must exist, or the request fails with a 404. The neighbours are returned as ID
 * strings, with null where there is no neighbour on that side.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.dto.PreviousNextSiblings;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.StorageException;
import org.jetbrains.annotations.VisibleForTesting;

/** Provides previous and next tasks for retrieved task. */
@Path("api/projects/{project}/tasks/{task}/siblings")
public class TaskSiblingsService extends ApiBase {

	/**
	 * Returns the previous and next siblings of the given task after applying the filters and sorting given in the
	 * query parameters.
	 */
	@GET
	@Operation(summary = "Get task siblings", description = "Retrieves the task siblings (previous and next tasks) for the task specified by ID, allowing user filters.", tags = { "Tasks" }, responses = {
			@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public PreviousNextSiblings getTaskPreviousNext(
			@BeanParam TaskServiceQueryOptions parameters,
			@Parameter(description = "ID of the task to retrieve the sibling tasks for.") @PathParam("task") int taskId)
			throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		// Checking that the task exists first gives a 404 before all tasks are loaded and
		// filtered.
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);

		List<Task> tasks = taskIndex.getAllTasks();
		tasks = TaskServiceFilterUtils.applyFiltersAndSort(parameters, tasks);
		// If the filters exclude the task itself, the search finds no match and both siblings come
		// back null.
		return searchSiblingTasks(tasks, task.getId());
	}

	@VisibleForTesting
	public static PreviousNextSiblings searchSiblingTasks(List<Task> tasks, int taskId) {
		Task previous = null;
		Task next = null;
		int idx = 0;
		// This is a linear scan in which previous always holds the task just before the current
		// position.
		for (; idx < tasks.size(); idx++) {
			Task current = tasks.get(idx);
			if (current.getId() == taskId) {
				break;
			}
			previous = current;
		}

		// The loop ran to the end without a match, so whatever previous was left holding must be
		// discarded.
		if (idx == tasks.size()) {
			return new PreviousNextSiblings(null, null);
		}

		// For tasks with IDs [4, 9, 2], ID 9 stops at index 1, which gives previous 4 and next 2.
		// ID 2 is last, which gives previous 9 and next null.
		if (idx + 1 < tasks.size()) {
			next = tasks.get(idx + 1);
		}

		return createPreviousNextSiblings(previous, next);
	}

	/**
	 * Converts the two optional neighbours into string IDs, so a missing side stays null.
	 */
	private static @NonNull PreviousNextSiblings createPreviousNextSiblings(Task previous, Task next) {
		PreviousNextSiblings neighboringTasks = new PreviousNextSiblings(null, null);
		if (previous != null && next != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()),
					Integer.toString(next.getId()));
		} else if (previous != null) {
			neighboringTasks = new PreviousNextSiblings(Integer.toString(previous.getId()), null);
		} else if (next != null) {
			neighboringTasks = new PreviousNextSiblings(null, Integer.toString(next.getId()));
		}
		return neighboringTasks;
	}
}
