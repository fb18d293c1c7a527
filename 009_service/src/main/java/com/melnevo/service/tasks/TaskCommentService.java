/*
 * Handles a POST that appends a comment to one task of a project, recording the calling user as
 * its author and the current time as its timestamp. The task is read from the project's task
 * index, changed, and written back under its own id. Only after that write is a comment
 * notification sent.
 */
package com.melnevo.service.tasks;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.task.TaskNotificationUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Service for adding comments to tasks. */
@Path("api/projects/{project}/tasks/{task}/comments")
public class TaskCommentService extends ApiBase {

	/** Add comment to task. */
	@POST
	@Operation(summary = "Add comment to task", description = "Adds a comment to the task specified by ID.", tags = {
			"Tasks"}, responses = {
			@ApiResponse(responseCode = "404", description = "Task with provided ID could not be found."),
			@ApiResponse(responseCode = "400", description = "Empty comment content provided.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void addCommentToTask(
			@Parameter(description = "ID of the task to add comment to") @PathParam("task") int taskId,
			@RequestBody(required = true) String comment) throws StorageException {
		TaskIndex taskIndex = openProjectIndex(TaskIndex.class, null);
		Task task = TaskServiceFilterUtils.retrieveTask(taskIndex, taskId);
		// The stored timestamp is in epoch milliseconds, taken when the request is handled.
		task.addComment(getUser().getUsername(), DateTimeUtils.millisNow(), comment, false);
		// Without this write the comment exists only on the in-memory task copy and is lost when
		// the request ends.
		taskIndex.setTask(task.getId(), task);
		// The notification comes after the write, so a StorageException thrown while storing ends
		// the request before anyone is notified.
		TaskNotificationUtils.sendCommentNotification(task, comment, serviceInfo.getUser(), serviceInfo.getPrimaryPublicId(),
				serviceInfo.getGlobalStorageSystem());
	}
}
