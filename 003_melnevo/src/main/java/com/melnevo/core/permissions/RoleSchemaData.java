package com.melnevo.core.permissions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Stores all roles managed by a Melnevo instance. */
public final class RoleSchemaData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All available global horizontal roles. The key is the name of the role.
	 */
	@JsonProperty
	private final Map<String, GlobalRole> globalRolesByName;

	/**
	 * All available project roles. The key is the name of the role.
	 */
	@JsonProperty
	private final Map<String, ProjectRole> projectRolesByName;

	/** Constructor of the global horizontal roles and project roles. */
	public RoleSchemaData(Set<GlobalRole> globalRoles, Set<ProjectRole> projectRoles) {
		// Both sets must contain at least one role. If a set is empty, the assertion fails before
		// any map is built.
		CCSMAssert.isNotEmpty(globalRoles, "Parameter 'globalRoles' must not be empty");
		CCSMAssert.isNotEmpty(projectRoles, "Parameter 'projectRoles' must not be empty");

		globalRolesByName = new HashMap<>();
		// The maps are keyed by readable name. If two roles share a name, the one iterated later
		// replaces the earlier one, and the iteration order of the set decides which one that is.
		globalRoles.forEach(r -> globalRolesByName.put(r.getReadableName(), r));

		projectRolesByName = new HashMap<>();
		projectRoles.forEach(r -> projectRolesByName.put(r.getReadableName(), r));
	}

	/**
	 * This returns the internal mutable map itself, so any change a caller makes to it alters the
	 * schema.
	 */
	public Map<String, GlobalRole> getGlobalRolesByName() {
		return globalRolesByName;
	}

	public Map<String, ProjectRole> getProjectRolesByName() {
		return projectRolesByName;
	}
}
