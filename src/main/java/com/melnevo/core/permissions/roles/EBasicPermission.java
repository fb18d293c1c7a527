package com.melnevo.core.permissions.roles;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Permissions that can be granted on a single instance of an {@link EBasicPermissionScope} (e.g. a user, a group or
 * a dashboard), either for that instance only or globally for all instances of the scope.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EBasicPermission {

	/** View the instance. */
	VIEW("View"),

	/** Edit the instance. */
	EDIT("Edit"),

	/** Delete the instance. */
	DELETE("Delete"),

	/** Edit the role assignments of the instance. */
	EDIT_ROLES("Assign Roles");

	/** Label shown for the permission, e.g. "Assign Roles" for {@link #EDIT_ROLES}. */
	public final String readableName;

	EBasicPermission(String readableName) {
		this.readableName = readableName;
	}
}
