/*
 * Defines three fixed basic roles, each a readable name plus a set of basic permissions, growing
 * from VIEWER (view only) through EDITOR (view and edit) to OWNER (every basic permission). The
 * roles fulfil the role interface with no description and are never mutable, unlike roles built
 * through the role base class's three-argument constructors.
 */
package com.melnevo.index.migration.permissions_v69;

import java.util.EnumSet;
import java.util.Set;

/**
 * Version {@code 6.9} of the basic roles.
 */
public enum MigrateVersion69EBasicRole implements MigrateVersion69IRole<MigrateVersion69EBasicPermission> {
	/**
	 * The VIEWER role.
	 */
	VIEWER("Viewer", EnumSet.of(MigrateVersion69EBasicPermission.VIEW)),
	/**
	 * The EDITOR role.
	 */
	EDITOR("Editor", EnumSet.of(MigrateVersion69EBasicPermission.VIEW, MigrateVersion69EBasicPermission.EDIT)),
	/**
	 * The OWNER role.
	 */
	OWNER("Owner", EnumSet.allOf(MigrateVersion69EBasicPermission.class));

	/**
	 * The role readable name.
	 */
	private final String readableName;

	/**
	 * The permissions of the role.
	 */
	private final EnumSet<MigrateVersion69EBasicPermission> permissions;

	/**
	 * The EnumSet is stored as given, not copied, so getPermissions hands every caller the same
	 * set instance.
	 */
	private MigrateVersion69EBasicRole(String readableName, EnumSet<MigrateVersion69EBasicPermission> permissions) {
		this.readableName = readableName;
		this.permissions = permissions;
	}

	@Override
	public String getReadableName() {
		return readableName;
	}

	@Override
	public String getDescription() {
		// Basic roles carry no description, so callers must handle null here.
		return null;
	}

	@Override
	public Set<MigrateVersion69EBasicPermission> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		// Printing a role shows its readable name, e.g. Editor, not the constant name EDITOR.
		return readableName;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

}
