package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Permissions that affect a specific project.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EProjectPermission implements IPermission {

	/** View project */
	VIEW("View Project", "View the project in project-specific perspectives."),

	/** Edit project */
	EDIT("Edit Project", "Edit the project configuration and pause/start the project analysis."),

	/** Delete project */
	DELETE("Delete Project", "Delete the project."),

	/** Edit baselines */
	EDIT_BASELINES("Edit Baselines", "Create, edit and delete baselines for the project."),

	/** Edit tasks */
	EDIT_TASKS("Edit Tasks", "Create, edit and delete tasks for the project."),

	/** Update task status */
	UPDATE_TASK_STATUS("Update Task Status", "Update the status of a project task."),

	/** Mark red findings */
	EXCLUDE_RED_FINDINGS("Mark Red Findings", "Mark red findings as tolerated or false positive."),

	/** Approve red finding exclusion */
	APPROVE_RED_FINDINGS_EXCLUSION("Approve Pending Red Finding Exclusions",
			"Approve or reject pending exclusions of red findings as tolerated or false positive."),

	/** Mark yellow findings */
	EXCLUDE_YELLOW_FINDINGS("Mark Yellow Findings", "Mark yellow findings as tolerated or false positive."),

	/** Approve yellow finding exclusion */
	APPROVE_YELLOW_FINDINGS_EXCLUSION("Approve Pending Yellow Finding Exclusions",
			"Approve or reject pending exclusions of yellow findings as tolerated or false positive."),

	/** Approve violation exclusion */
	APPROVE_VIOLATION_EXCLUSION("Approve Pending Violation Exclusions",
			"Approve or reject pending exclusions of software composition (SCA) violations."),

	/** Edit architectures */
	EDIT_ARCHITECTURES("Edit Architectures", "Create, edit and delete architectures for the project."),

	/** Edit issue queries */
	EDIT_ISSUE_QUERIES("Edit Issue Queries", "Edit issue queries of the project."),

	/** Edit specification item queries */
	EDIT_SPEC_ITEM_QUERIES("Edit Specification Item Queries", "Edit specification item queries of the project."),

	/** Edit test queries */
	EDIT_TEST_QUERIES("Edit Test Queries", "Edit test queries of the project."),

	/** Perform test ranking */
	TEST_SELECTION_RANKING("Perform Test Ranking", "Compute a ranking of the tests from a given list."),

	/** Perform external uploads */
	EXTERNAL_UPLOADS("Perform External Uploads", "Perform external uploads to the project."),

	/** Trigger scheduling of repository update on commit hooks */
	TRIGGER_COMMIT_HOOK("Trigger Commit Hook", "Trigger scheduling a repository update trigger on a commit hook for a repository of the project."),

	/** Back up project data */
	BACKUP_DATA("Backup Project Data", "Create backups of project data."),

	/** Edit role assignments in the project */
	EDIT_ROLES("Assign Roles", "Edit role assignments of the project to grant a set of permissions to other users or group members within the project."),

	/** Edit project options */
	EDIT_PROJECT_OPTION("Edit Project Options", "Edit project options."),

	/** View data from other users in the project in case the data privacy option is enabled */
	VIEW_ALL_USER_DATA("View All User Data", "View data from other users in the project in case the data privacy option is enabled."),

	/** Update the resolution of a task */
	UPDATE_TASK_RESOLUTION("Update Task Resolution", "Update the resolution of a project task."),

	/** Retrieve test suggestions with pareto or TIA service */
	RETRIEVE_TEST_SUGGESTIONS("Retrieve Test Suggestions", "Retrieve test suggestions for the project using the pareto or test impact analysis services."),

	/** Send review results to code collaboration platform */
	SEND_AI_REVIEWS_TO_CCP("Send AI Reviews to Code Collaboration Platform", "Post a generated AI merge request review back to the merge request on the code collaboration platform.");

	/** {@link #readableName} */
	final public String readableName;

	/** {@link #description} */
	final public String description;

	/**
	 * As with global permissions, constants are persisted by name in backups, so rename or remove
	 * them with care; readable names and descriptions are display text only. Project permissions
	 * are distinct from global ones even where names match, such as EDIT_ROLES in both enums,
	 * because they are separate enum types.
	 */
	private EProjectPermission(String readableName, String description) {
		this.readableName = readableName;
		this.description = description;
	}
}
