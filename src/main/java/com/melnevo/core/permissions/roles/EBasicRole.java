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
public enum EBasicRole implements IRole<EBasicPermission> {

	/** May view the instance. */
	VIEWER("Viewer", "May view the instance.", EnumSet.of(EBasicPermission.VIEW)),

	/** May view and edit the instance. */
	EDITOR("Editor", "May view and edit the instance.", EnumSet.of(EBasicPermission.VIEW, EBasicPermission.EDIT)),

	/** Has every basic permission on the instance. */
	OWNER("Owner", "Has every basic permission on the instance.", EnumSet.allOf(EBasicPermission.class));

	/** The name of the role shown to users and stored in role assignments. */
	private final String readableName;

	/** The description of the role shown to users. */
	private final String description;

	/** The permissions the role grants. */
	private final Set<EBasicPermission> permissions;

	EBasicRole(String readableName, String description, Set<EBasicPermission> permissions) {
		this.readableName = readableName;
		this.description = description;
		this.permissions = permissions;
	}

	/** Returns the name of the role shown to users and stored in role assignments, e.g. "Owner". */
	@Override
	public String getReadableName() {
		return readableName;
	}

	/** Returns the description of the role shown to users. */
	@Override
	public String getDescription() {
		return description;
	}

	/** Returns the (shared, not to be modified) set of permissions the role grants. */
	@Override
	public Set<EBasicPermission> getPermissions() {
		return permissions;
	}
}
