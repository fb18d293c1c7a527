/*
 * Gathers the tasks assigned to the requesting user, across every project the permission check
 * reports as visible, and returns them tagged with each project's ID and name. The GET handler
 * loops over the visible projects and asks the helper for that project's matching tasks. It
 * resolves those tasks against the head of the project's default branch and wraps each one in
 * ResolvedTaskWithProject. Results are appended project by project, in the order the visibility
 * list returns them.
 */
package com.melnevo.service.tasks;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.PermissionUtils;
import com.melnevo.index.task.ETaskStatus;
import com.melnevo.index.task.Task;
import com.melnevo.index.task.TaskIndex;
import com.melnevo.index.user.UserAliasLookup;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.test.NoIndexValueClass;

/**
 * Task service for actions that can not be performed for a single project.
 */
@Path("api/projects/tasks")
public class GlobalTaskService extends ApiBase {

	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are considered.")
	@Operation(summary = "Get user's open tasks",
			description = "Returns all open tasks from all visible projects for the requesting user.",
			tags = "Tasks")
	public List<ResolvedTaskWithProject> getUserUnresolvedTasks() throws StorageException {
		// If no project is visible, the loop never runs and an empty list is returned.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), List.of());
		List<ResolvedTaskWithProject> result = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId projectId : projects) {
			// The name is looked up once per project and shared by all of that project's tasks.
			var projectName = projectIndex.findProjectName(projectId);
			var tasks = getUserUnresolvedTasksForProject(projectId);

			String defaultBranch = getDefaultBranchName(projectId);
			// Resolution reads the head of the default branch, so every task is resolved against
			// that branch's current state rather than a historical one.
			List<ResolvedTask> resolvedTasks = TaskService.resolveTasks(tasks,
					HistoryAccessOption.readHead(defaultBranch),
					UserAliasLookup.createInstance(getGlobalStorageSystem()), null, defaultBranch,
					getProjectStorageSystem(projectId));
			// Each ResolvedTask is copied into a subclass instance through super(task), adding the
			// two project fields.
			result.addAll(resolvedTasks.stream().map(task -> ResolvedTaskWithProject.of(task, projectId, projectName))
					.toList());
		}

		return result;
	}

	private List<Task> getUserUnresolvedTasksForProject(PublicProjectId projectId) throws StorageException {
		// Keeps tasks whose status is OPEN or RESOLVED and whose assignee equals the current
		// username. Because equals is called on the username, a task with a null assignee is
		// simply dropped.
		TaskIndex taskIndex = getProjectStorageSystem(projectId).openProjectIndex(TaskIndex.class, null);
		return taskIndex.getAllTasks().stream()
				.filter(task -> task.getStatus() == ETaskStatus.OPEN || task.getStatus() == ETaskStatus.RESOLVED)
				.filter(task -> getUser().getUsername().equals(task.getAssignee())).toList();
	}

	/**
	 * See {@link ResolvedTask}
	 */
	@NoIndexValueClass(rationale = "Only used for enhancing the ResolvedTask in the REST layer")
	public static class ResolvedTaskWithProject extends ResolvedTask {
		private static final long serialVersionUID = 1L;

		/**
		 * The constant supplies the JSON key for projectId, so renaming it changes the REST
		 * response.
		 */
		private static final String PROJECT_ID_PROPERTY = "projectId";

		/**
		 * The projectId where this task belongs to.
		 */
		@JsonProperty(PROJECT_ID_PROPERTY)
		private final PublicProjectId projectId;

		private static final String PROJECT_NAME_PROPERTY = "projectName";

		/**
		 * The projectName name of above project id
		 */
		@JsonProperty(PROJECT_NAME_PROPERTY)
		private final String projectName;

		/**
		 * Public so the static factory and callers outside this class can build instances.
		 */
		public ResolvedTaskWithProject(ResolvedTask task, PublicProjectId projectId, String projectName) {
			super(task);
			this.projectId = projectId;
			this.projectName = projectName;
		}

		/**
		 * Enhances the {@link ResolvedTask} object with the given project ID.
		 */
		public static ResolvedTaskWithProject of(ResolvedTask task, PublicProjectId projectId, String projectName) {
			return new ResolvedTaskWithProject(task, projectId, projectName);
		}

	}
}
