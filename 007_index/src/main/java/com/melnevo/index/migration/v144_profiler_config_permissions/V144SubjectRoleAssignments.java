package com.melnevo.index.migration.v144_profiler_config_permissions;

import com.melnevo.index.migration.v116_dashboards.V116EBasicRole;
import com.melnevo.index.migration.v116_dashboards.V116ESubjectType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;

/**
 * Contains all role assignments for a user or a group. This may include global as well as project roles.
 *
 * The role names used to identify all roles are the displayed role names.
 */
public class V144SubjectRoleAssignments implements Serializable {

	/**
	 * Must stay equal to the stored value for existing entries to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/** Stores the type of this subject together with its subject id. */
	private V116ESubjectType subjectType;

	private String subjectId;

	/** All global roles assigned to this user */
	private final Set<String> globalRoles = new HashSet<>();

	/**
	 * All global instance scoped roles assigned to this user.
	 */
	private final Map<V144EBasicPermissionScope, Set<String>> globalInstanceRoles = new HashMap<>();

	/**
	 * Special instance scoped roles assigned to this user in the format of scope/role/storageId
	 */
	private final Map<V144EBasicPermissionScope, Map<String, Set<String>>> instanceRoles = new HashMap<>();

	/**
	 * All global project scoped roles assigned to this user.
	 */
	private final Set<String> globalProjectRoles = new HashSet<>();

	/**
	 * All special project scoped roles assigned to this user.
	 */
	private final Map<IProjectId, Set<String>> projectRoles = new HashMap<>();


	/**
	 * Returns the live set, so changes made by callers are written back with this object.
	 */
	public Set<String> getGlobalRoleNames() {
		return globalRoles;
	}

	/**
	 * Returns the set of global basic role names for the given scope, creating an empty set if none exists yet.
	 */
	public Set<String> getGlobalBasicRoles(V144EBasicPermissionScope permissionScope) {
		// The created empty set is stored in the map, so later additions through the returned set
		// persist.
		Set<String> rolesOnScope = globalInstanceRoles.get(permissionScope);
		if (rolesOnScope == null) {
			rolesOnScope = new HashSet<>();
			globalInstanceRoles.put(permissionScope, rolesOnScope);
		}
		return rolesOnScope;
	}

	/**
	 * Stores the readable role name rather than the enum, matching how role names are kept
	 * elsewhere in this class. Adding a role that is already present has no effect.
	 */
	public void addGlobalBasicRole(V144EBasicPermissionScope permissionScope, V116EBasicRole basicRole) {
		getGlobalBasicRoles(permissionScope).add(basicRole.getReadableName());
	}
}
