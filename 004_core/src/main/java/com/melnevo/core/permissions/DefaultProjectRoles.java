/*
 * Defines the built-in project roles as constants pairing a name and description with
 * EProjectPermission values, and groups them into changeable and fixed sets. PROJECT_ADMIN is the
 * only fixed role and the only one given every project permission. Each of the five other roles
 * lists its permissions one by one, and each of them lacks at least one permission that another of
 * them has.
 */
package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * The default project roles.
 */
public class DefaultProjectRoles {

	public static final String PROJECT_ADMIN_ROLE_NAME = "Project Administrator";

	/**
	 * Built from values(), so this role covers every constant of EProjectPermission, including any
	 * added later. It is also the only project role built through the constructor with the extra
	 * false flag.
	 */
	public static final ProjectRole PROJECT_ADMIN = new ProjectRole(
			PROJECT_ADMIN_ROLE_NAME,
			"Project administrators have all available project permissions for a project. This role is not editable.",
			false,
			CollectionUtils.asHashSet(EProjectPermission.values())
	);

	/**
	 * PROJECT_LEAD and ARCHITECT each hold all five of these permissions and add their own edit
	 * rights on top.
	 */
	public static final ProjectRole DEVELOPER = new ProjectRole(
			"Developer",
			"Developers can just view the project.",
			EProjectPermission.VIEW,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING
	);

	/**
	 * Differs from ARCHITECT only by EDIT_BASELINES and EDIT_TASKS in place of EDIT_ARCHITECTURES.
	 */
	public static final ProjectRole PROJECT_LEAD = new ProjectRole(
			"Project Lead",
			"Project leads may view a project and additionally manage baselines and tasks.",
			EProjectPermission.VIEW,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EDIT_BASELINES,
			EProjectPermission.EDIT_TASKS,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING
	);

	public static final ProjectRole ARCHITECT = new ProjectRole(
			"Architect",
			"Architects may view a project and create and edit architectures for it.",
			EProjectPermission.VIEW,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EDIT_ARCHITECTURES,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.TEST_SELECTION_RANKING
	);

	/**
	 * The only role here without VIEW, so BUILD alone grants no VIEW on the project. It shares
	 * only RETRIEVE_TEST_SUGGESTIONS with the other non-admin roles.
	 */
	public static final ProjectRole BUILD = new ProjectRole(
			"Build",
			"Build permissions allow uploading external data and trigger information on commit hooks for a project.",
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EXTERNAL_UPLOADS,
			EProjectPermission.TRIGGER_COMMIT_HOOK
	);

	/**
	 * The only non-admin role with UPDATE_TASK_RESOLUTION, UPDATE_TASK_STATUS and
	 * EDIT_ISSUE_QUERIES. It leaves out TEST_SELECTION_RANKING, which DEVELOPER, PROJECT_LEAD and
	 * ARCHITECT have.
	 */
	public static final ProjectRole TECHNICAL_QUALITY_ENGINEER = new ProjectRole(
			"Technical Quality Engineer",
			"A Technical Quality Engineer (TQE) can flag findings and edit retrospectives, baselines, architectures and tasks.",
			EProjectPermission.VIEW,
			EProjectPermission.RETRIEVE_TEST_SUGGESTIONS,
			EProjectPermission.EXCLUDE_YELLOW_FINDINGS,
			EProjectPermission.EXCLUDE_RED_FINDINGS,
			EProjectPermission.EDIT_BASELINES,
			EProjectPermission.EDIT_ARCHITECTURES,
			EProjectPermission.EDIT_TASKS,
			EProjectPermission.UPDATE_TASK_RESOLUTION,
			EProjectPermission.UPDATE_TASK_STATUS,
			EProjectPermission.EDIT_ISSUE_QUERIES
	);

	/**
	 * Set.of rejects null and equal entries during class initialisation, so each of the five roles
	 * must appear once.
	 */
	public static final UnmodifiableSet<ProjectRole> CHANGEABLE_PROJECT_ROLES = CollectionUtils.asUnmodifiable(
			Set.of(DEVELOPER, PROJECT_LEAD, ARCHITECT, BUILD, TECHNICAL_QUALITY_ENGINEER));

	/**
	 * PROJECT_ADMIN alone makes up the fixed group.
	 */
	public static final UnmodifiableSet<ProjectRole> FIXED_PROJECT_ROLES = CollectionUtils.asUnmodifiable(Set.of(PROJECT_ADMIN));

}
