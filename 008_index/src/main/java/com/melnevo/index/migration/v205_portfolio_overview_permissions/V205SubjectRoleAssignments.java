/*
 * Holds the stored shape of one subject's role assignments, so the migration can read an entry,
 * add a basic role on a scope and write it back. Only the global role names and the per-scope
 * global basic roles are read or changed; the other fields are carried along unchanged.
 */
package com.melnevo.index.migration.v205_portfolio_overview_permissions;

import com.melnevo.index.migration.v116_dashboards.V116EBasicRole;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/** Copy of com.melnevo.core.permissions.SubjectRoleAssignments for this migration. */
public class V205SubjectRoleAssignments implements Serializable {
	/**
	 * Must match the value in stored data for Java deserialization to accept it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Fields this migration does not touch are still declared, so their stored values are read and
	 * written back.
	 */
	private V116ESubjectType subjectType;

	private String subjectId;

	private final Set<String> globalRoles = new HashSet<>();

	/**
	 * Maps each scope to the readable names of the basic roles held on the whole scope; sets are
	 * created on demand by getGlobalBasicRoles.
	 */
	private final Map<V205EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	private final Map<V205EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	private final Set<String> globalProjectRoles = new HashSet<>();

	private final Map<IProjectId, Set<String>> projectRoles = new HashMap<>();

	public Set<String> getGlobalRoleNames() {
		// Returns the backing set itself, so callers see and cause changes to it.
		return globalRoles;
	}

	public Set<String> getGlobalBasicRoles(V205EBasicPermissionScope permissionScope) {
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		// A missing scope gets a new empty set that is stored in the map, so even a read adds an
		// entry for that scope.
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	public void addGlobalBasicRole(V205EBasicPermissionScope permissionScope, V116EBasicRole basicRole) {
		// Stores the role's readable name, not the enum, and the set ignores a name that is
		// already present.
		getGlobalBasicRoles(permissionScope)
				.add(basicRole.getReadableName());
	}
}
