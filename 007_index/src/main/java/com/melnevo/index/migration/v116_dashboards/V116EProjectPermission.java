package com.melnevo.index.migration.v116_dashboards;

/**
 * Actions that can be performed on a project.
 */
public enum V116EProjectPermission {
	/**
	 * The permission to view project data.
	 */
	VIEW,

	/**
	 * The permission to update project data.
	 */
	EDIT,

	/**
	 * The permission to delete a project.
	 */
	DELETE,

	/**
	 * The permission to update baselines of a project.
	 */
	EDIT_BASELINES,

	/**
	 * The permission to create and edit tasks.
	 */
	EDIT_TASKS,

	/**
	 * The permission to set the status of a task.
	 */
	UPDATE_TASK_STATUS,

	/** The permission to exclude RED findings. */
	EXCLUDE_RED_FINDINGS,

	/** The permission to exclude Yellow findings. */
	EXCLUDE_YELLOW_FINDINGS,

	/**
	 * The permission to create, update or delete Architecture and their Components.
	 */
	EDIT_ARCHITECTURES,

	/**
	 * The permission to create, update or delete issue queries.
	 */
	EDIT_ISSUE_QUERIES,

	/**
	 * The permission to create, update or delete requirements(spec item) queries.
	 */
	EDIT_SPEC_ITEM_QUERIES,

	/**
	 * The permission to create, update or delete test queries.
	 */
	EDIT_TEST_QUERIES,

	/**
	 * The permission to use the test selection ranking.
	 */
	TEST_SELECTION_RANKING,

	/**
	 * The permission to upload an external result file to the project.
	 */
	EXTERNAL_UPLOADS,

	/**
	 * The permission to trigger the commit hook.
	 */
	TRIGGER_COMMIT_HOOK,

	/**
	 * The permission to backup project data.
	 */
	BACKUP_DATA,

	/**
	 * The permission to assign roles for a project.
	 */
	EDIT_ROLES,

	/**
	 * The permission to edit the project option.
	 */
	EDIT_PROJECT_OPTION,

	/**
	 * The permission to view unaggregated data correlated to users.
	 */
	VIEW_ALL_USER_DATA,

	/**
	 * The permission to update the task resolution.
	 */
	UPDATE_TASK_RESOLUTION,

	/**
	 * The permission to view and edit project retrospectives.
	 */
	EDIT_RETROSPECTIVES,

	/** The permission to retrieve test suggestions for a project. */
	RETRIEVE_TEST_SUGGESTIONS
}
