package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.ProjectRole;
import com.melnevo.core.permissions.roles.RoleBase;

import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Contains references to the default project roles, and provides utility methods to get information on them.
 */
public class DefaultProjectRoles {

	/** The unique name of the project admin role. */
	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/** Admin project role, has all project permissions. */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false, CollectionUtils.asHashSet(EProjectPermission.values()));

	/** Developer project role, may only view the project. */
	public static final ProjectRole DEVELOPER = new ProjectRole("Developer", "Developers can just view the project.",
			EProjectPermission.VIEW, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING, EProjectPermission.EDIT_TASKS,
			EProjectPermission.UPDATE_TASK_RESOLUTION, EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.SEND_AI_REVIEWS_TO_CCP);

	/** Project lead; may view the project and manage baselines and tasks. */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole("Project Lead", "Project leads may view a project "
			+ "and additionally manage baselines and tasks.", EProjectPermission.VIEW,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS, EProjectPermission.EDIT_BASELINES,
			EProjectPermission.EDIT_TASKS, EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.APPROVE_YELLOW_FINDINGS_EXCLUSION, EProjectPermission.APPROVE_VIOLATION_EXCLUSION,
			EProjectPermission.TEST_SELECTION_RANKING, EProjectPermission.UPDATE_TASK_RESOLUTION,
			EProjectPermission.UPDATE_TASK_STATUS, EProjectPermission.SEND_AI_REVIEWS_TO_CCP);

	/** Project Permission Role Architect. */
	public static final ProjectRole ARCHITECT = new ProjectRole("Architect", "Architects may view a project and "
			+ "create and edit architectures for it.", EProjectPermission.VIEW,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS, EProjectPermission.EDIT_ARCHITECTURES,
			EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING);

	/** Project Permission Role Build. */
	public static final ProjectRole BUILD = new ProjectRole("Build", "Build permissions allow uploading external data "
			+ "and trigger information on commit hooks for a project.", EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.TRIGGER_COMMIT_HOOK);

	/** Project Permission Role Technical Quality Engineer. */
	public static final ProjectRole TECHNICAL_QUALITY_ENGINEER = new ProjectRole("Technical Quality Engineer", "A "
			+ "Technical Quality Engineer (TQE) can flag findings and edit retrospectives, baselines, architectures "
			+ "and tasks.", EProjectPermission.VIEW, EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS, EProjectPermission.APPROVE_YELLOW_FINDINGS_EXCLUSION,
			EProjectPermission.EXCLUDE_RED_FINDINGS, EProjectPermission.APPROVE_RED_FINDINGS_EXCLUSION,
			EProjectPermission.APPROVE_VIOLATION_EXCLUSION, EProjectPermission.EDIT_BASELINES,
			EProjectPermission.EDIT_ARCHITECTURES, EProjectPermission.EDIT_TASKS,
			EProjectPermission.UPDATE_TASK_RESOLUTION, EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.EDIT_ISSUE_QUERIES);

	/** The special role for the finding lookup endpoint. It grants only view permission. */
	public static final ProjectRole FINDING_LOOKUP_TECHNICAL_USER = new ProjectRole("Finding Lookup System User",
			"System user used when accessing the finding lookup endpoint", false, Set.of(EProjectPermission.VIEW));

	/** The set of changeable roles. */
	public static final UnmodifiableSet<ProjectRole> CHANGEABLE_PROJECT_ROLES = CollectionUtils.asUnmodifiable(
			Set.of(DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD, TECHNICAL_QUALITY_ENGINEER));

	/** The set of roles that cannot be changed by the user. */
	public static final UnmodifiableSet<ProjectRole> FIXED_PROJECT_ROLES = CollectionUtils.asUnmodifiable(Set.of(
			PROJECT_ADMIN, FINDING_LOOKUP_TECHNICAL_USER));

	/**
	 * Contains the names of all fixed project roles. This can be used to quickly check if a role is OK for a new
	 * assignment, etc. (e.g. it is invalid to assign the project admin role).
	 */
	public static final Set<String> FIXED_PROJECT_ROLE_NAMES = FIXED_PROJECT_ROLES.stream()
			.map(RoleBase::getReadableName).collect(Collectors.toUnmodifiableSet());

	/**
	 * Returns true if and only if a given role name is fixed and therefore cannot be assigned by the user.
	 */
	public static boolean isFixedProjectRole(String roleName) {
		// Matching is by exact readable name, so the check is case-sensitive. Only the names of
		// PROJECT_ADMIN and FINDING_LOOKUP_TECHNICAL_USER are in the set. The set comes from
		// Collectors.toUnmodifiableSet, whose contains(null) throws NullPointerException instead
		// of returning false, so a null role name must be excluded before calling. Renaming a
		// fixed role changes which names this check rejects, so stored assignments that use the
		// old name would no longer be recognised as fixed.
		return FIXED_PROJECT_ROLE_NAMES.contains(roleName);
	}
}
