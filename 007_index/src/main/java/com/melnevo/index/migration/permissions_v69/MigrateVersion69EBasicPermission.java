package com.melnevo.index.migration.permissions_v69;

/**
 * Migrate version 6.9 basic permissions.
 */
public enum MigrateVersion69EBasicPermission {
	/**
	 * The VIEW permission.
	 */
	VIEW("View"),
	/**
	 * The EDIT permission.
	 */
	EDIT("Edit"),
	/**
	 * The DELETE permission.
	 */
	DELETE("Delete"),
	/***
	 * The EDIT_ROLES permission.
	 */
	EDIT_ROLES("Assign Roles");

	/**
	 * The permission readable name.
	 */
	public final String readableName;

	/**
	 * The readable name is the label shown for this permission, e.g. "Assign Roles" for
	 * EDIT_ROLES.
	 */
	private MigrateVersion69EBasicPermission(String readableName) {
		this.readableName = readableName;
	}

}
