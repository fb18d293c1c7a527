package com.melnevo.core.permissions.roles;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The roles that can be assigned on an instance of an {@link EBasicPermissionScope} (or globally for a scope), each
 * granting a fixed set of {@link EBasicPermission basic permissions}. Role assignments are stored by the roles'
 * readable names.
 */
@ExportToTypeScript
public enum EBasicRole {

	/** May view the instance. */
	VIEWER("Viewer", EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the instance. */
	EDITOR("Editor", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has every basic permission on the instance. */
	OWNER("Owner", EnumSet.allOf(EBasicPermission.class));

	/** The name of the role shown to users and stored in role assignments. */
	private final String readableName;

	/** The permissions the role grants. */
	private final Set<EBasicPermission> permissions;

	EBasicRole(String readableName, Set<EBasicPermission> permissions) {
		this.readableName = readableName;
		this.permissions = permissions;
	}

	/** Returns the name of the role shown to users and stored in role assignments, e.g. "Owner". */
	public String getReadableName() {
		return readableName;
	}

	/** Returns the (shared, not to be modified) set of permissions the role grants. */
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}
}
