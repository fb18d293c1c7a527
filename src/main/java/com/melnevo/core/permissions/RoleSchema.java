package com.melnevo.core.permissions;

import com.melnevo.core.permissions.roles.EBasicRole;
import com.melnevo.core.permissions.roles.GlobalRole;
import com.melnevo.core.permissions.roles.ProjectRole;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * All roles of an instance by their readable names: the global roles, the project roles and the basic roles. The
 * fixed default roles ({@link DefaultGlobalRoles#FIXED_GLOBAL_ROLES}, {@link DefaultProjectRoles#FIXED_PROJECT_ROLES})
 * are defined in code and not stored, so every schema starts with them; the {@link PermissionIndex} adds the stored
 * roles. The basic roles are the constants of {@link EBasicRole}.
 */
public class RoleSchema {

	/** The global roles by readable name. */
	private final Map<String, GlobalRole> globalRolesByName = new LinkedHashMap<>();

	/** The project roles by readable name. */
	private final Map<String, ProjectRole> projectRolesByName = new LinkedHashMap<>();

	/** Creates a schema that holds the fixed default roles. */
	public RoleSchema() {
		DefaultGlobalRoles.FIXED_GLOBAL_ROLES.forEach(role -> globalRolesByName.put(role.getReadableName(), role));
		DefaultProjectRoles.FIXED_PROJECT_ROLES.forEach(role -> projectRolesByName.put(role.getReadableName(), role));
	}

	/** Returns the global role with the given readable name, or {@code null} if there is none. */
	public @Nullable GlobalRole getGlobalRole(String roleName) {
		return globalRolesByName.get(roleName);
	}

	/** Returns the project role with the given readable name, or {@code null} if there is none. */
	public @Nullable ProjectRole getProjectRole(String roleName) {
		return projectRolesByName.get(roleName);
	}

	/** Returns the basic role with the given readable name, or {@code null} if there is none. */
	public @Nullable EBasicRole getBasicRole(String roleName) {
		for (EBasicRole role : EBasicRole.values()) {
			if (role.getReadableName().equals(roleName)) {
				return role;
			}
		}
		return null;
	}

	/** Returns a copy of the set of all global roles. */
	public Set<GlobalRole> getGlobalRoles() {
		return new HashSet<>(globalRolesByName.values());
	}

	/** Returns a copy of the set of all project roles. */
	public Set<ProjectRole> getProjectRoles() {
		return new HashSet<>(projectRolesByName.values());
	}

	/**
	 * Sets the given global role. If <code>oldRoleName</code> is neither null nor empty and differs from the role's
	 * name, the role replaces (renames) the role of that name.
	 */
	public void setGlobalRole(@Nullable String oldRoleName, GlobalRole role) {
		setRole(globalRolesByName, oldRoleName, role.getReadableName(), role);
	}

	/**
	 * Sets the given project role. If <code>oldRoleName</code> is neither null nor empty and differs from the role's
	 * name, the role replaces (renames) the role of that name.
	 */
	public void setProjectRole(@Nullable String oldRoleName, ProjectRole role) {
		setRole(projectRolesByName, oldRoleName, role.getReadableName(), role);
	}

	/** Removes the global role with the given readable name, if there is one. */
	public void deleteGlobalRole(String roleName) {
		globalRolesByName.remove(roleName);
	}

	/** Removes the project role with the given readable name, if there is one. */
	public void deleteProjectRole(String roleName) {
		projectRolesByName.remove(roleName);
	}

	/** Puts the role under its name into the map, removing the entry of the old name on a rename. */
	private static <T> void setRole(Map<String, T> rolesByName, @Nullable String oldRoleName, String roleName, T role) {
		if (!StringUtils.isEmpty(oldRoleName) && !oldRoleName.equals(roleName)) {
			rolesByName.remove(oldRoleName);
		}
		rolesByName.put(roleName, role);
	}
}
