/*
 * Subject role assignments before migration, with per-project roles keyed by plain strings. It has
 * no constructor, and its package-visible fields are read directly by
 * V89SubjectRoleAssignmentsMigrated.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.melnevo.index.migration.permissions_v69.MigrateVersion69EBasicPermissionScope;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69ESubjectType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * V88 version of model class.
 */
public class V89SubjectRoleAssignmentsUnmigrated implements Serializable {

	private static final long serialVersionUID = 1L;

	MigrateVersion69ESubjectType subjectType;

	/** User ID or group name. */
	String subjectId;
	Set<String> globalRoles;

	Map<MigrateVersion69EBasicPermissionScope, Set<String>> globalInstanceRoles;
	Map<MigrateVersion69EBasicPermissionScope, Map<String, Set<String>>> instanceRoles;

	Set<String> globalProjectRoles;
	Map<String, Set<String>> projectRoles;
}
