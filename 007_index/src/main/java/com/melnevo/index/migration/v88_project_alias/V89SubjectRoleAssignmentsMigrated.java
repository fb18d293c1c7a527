/*
 * Subject role assignments after migration, where per-project roles are keyed by
 * V89PublicProjectId instead of a plain string. The single constructor copies a
 * V89SubjectRoleAssignmentsUnmigrated. All fields are final, and the sets and maps other than
 * projectRoles are the same instances as in the source.
 */
package com.melnevo.index.migration.v88_project_alias;

import com.melnevo.index.migration.permissions_v69.MigrateVersion69EBasicPermissionScope;
import com.melnevo.index.migration.permissions_v69.MigrateVersion69ESubjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * V88 version of model class.
 */
public class V89SubjectRoleAssignmentsMigrated implements Serializable {

	private static final long serialVersionUID = 1L;

	private final MigrateVersion69ESubjectType subjectType;

	/** User ID or group name. */
	private final String subjectId;
	private final Set<String> globalRoles;

	private final Map<MigrateVersion69EBasicPermissionScope, Set<String>> globalInstanceRoles;
	private final Map<MigrateVersion69EBasicPermissionScope, Map<String, Set<String>>> instanceRoles;

	private final Set<String> globalProjectRoles;
	private final Map<V89PublicProjectId, Set<String>> projectRoles;

	public V89SubjectRoleAssignmentsMigrated(V89SubjectRoleAssignmentsUnmigrated unmigrated) {
		this.subjectType = unmigrated.subjectType;
		this.subjectId = unmigrated.subjectId;
		this.globalRoles = unmigrated.globalRoles;
		this.globalInstanceRoles = unmigrated.globalInstanceRoles;
		this.instanceRoles = unmigrated.instanceRoles;
		this.globalProjectRoles = unmigrated.globalProjectRoles;
		this.projectRoles = new HashMap<>();
		// Only the keys are rewrapped; the role sets are shared. Example: p1 mapped to admin
		// becomes V89PublicProjectId(p1) mapped to the same admin set.
		for (var entry : unmigrated.projectRoles.entrySet()) {
			this.projectRoles.put(new V89PublicProjectId(entry.getKey()), entry.getValue());
		}
	}
}
